package com.ibm.rtc.client.rtc4web;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper.Method;
import com.ibm.rtc.client.http.ServiceBase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains convenience methods for participating in a "real time session". This includes the
 * ability to join and leave a session and get callbacks when events are received about that
 * session.
 * 
 * In addition, the RealTimeSession has convenience methods for sending messages to a channel and
 * writing data into a map or list.
 * 
 */
public class RealTimeSession extends ServiceBase implements Comparable<RealTimeSession> {
	/** Template for generated guest user ids */
	private static final String GUEST_ID_FORMAT = "guest/0000";
	/**
	 * Fine-level messages include the session id, server, user name and message or map values, so
	 * enabling them exposes that data in the log.
	 */
	private static final Logger logger = Logger.getLogger(RealTimeSession.class.getName());
	/** Listeners are notified of events in JOINED mode */
	private final CopyOnWriteArraySet<RealTimeSessionListener> listeners;
	/**
	 * Init listeners fire once per session instance, on the first non-null batch passed to
	 * dispatchUpdate.
	 */
	private final CopyOnWriteArraySet<RealTimeSessionInitListener> initListeners;
	/** The uuid of the realtime session */
	private String sid;
	/** The URL of the core servlet */
	private String coreUrl;
	/** The URL of the map servlet */
	private String mapServlet;
	/** The URL of the channel servlet */
	private String channelServlet;
	/** The URL of the list servlet */
	private String listServlet;
	/** Update mode is the method with which the session receives events from the server. */
	private UpdateMode updateMode = UpdateMode.Unified;
	/** The mode that the controlled containers treat batches of puts and removes */
	private BatchMode batchMode = BatchMode.REAL_BATCH;
	/** A source of randomness */
	private Random random = new SecureRandom();
	/** Set once the first update has been dispatched */
	private AtomicBoolean firstUpdateOccured = new AtomicBoolean(false);
	/** Whether the session has joined */
	private AtomicBoolean isJoined = new AtomicBoolean(false);
	/** The updater that polls the server for updates */
	private AbstractAsyncUpdater asyncUpdater = null;
	/** Used to signify that no events have been received */
	private static final ArrayList<JSONObject> EMPTY_UPDATE = new ArrayList<JSONObject>(0);
	/** Modes of operation for interacting with update servlet. */
	public static enum Updater {
		SYNC, ASYNC,
	}
	/** Modes of operation to handle container "BATCH" operations */
	public static enum BatchMode {
		/** This "batch" mode does not buffer commands, it just fires them to the server. */
		PSEUDO_BATCH,
		/** This "batch" mode buffers commands and fires them all at once to the server. */
		REAL_BATCH;
	}
	/** The types of CLIENTTYPEs recognized by the server side session */
	public enum ClientType {
		web, rich, mobile, bot, sample;
	}
	private boolean useAsyncUpdateMode = false;
	private DispatchAdapter dispatchAdapter = null;
	private String contextRoot = "rtc";
	/**
	 * constructs a RealTimeSession using an existing ServiceBase instance.
	 * 
	 * @param serviceBase
	 *            the serviceBase instance to use for talking to the server.
	 * @param sid
	 *            the id of the session
	 */
	public RealTimeSession(ServiceBase serviceBase, String sid, boolean useAsyncUpdateMode) {
		userName = serviceBase.getUser();
		userId = serviceBase.getUserId();
		server = serviceBase.getServer();
		this.useAsyncUpdateMode = useAsyncUpdateMode;
		setHttpService(serviceBase.getHttpService());
		hasServiceBaseReference = true;
		this.initialize(sid);
	}
	public RealTimeSession(ServiceBase serviceBase, String sid) {
		this(serviceBase, sid, false);
	}
	/**
	 * Constructs a session without requiring a ServiceBase instance.
	 * 
	 * @param serverArg
	 *            the root URL of the server
	 * @param userNameArg
	 *            the client session's username
	 */
	public RealTimeSession(String serverArg, String sid, String userNameArg) throws MalformedURLException {
		userName = userNameArg;
		server = serverArg;
		loginContextRoot = "rtcauth";
		setHttpService(new HttpServiceWrapper(serverArg, false));
		this.initialize(sid);
	}
	public RealTimeSession(String serverArg, String sid, String userNameArg, boolean useAsyncUpdateMode) throws MalformedURLException {
		userName = userNameArg;
		server = serverArg;
		loginContextRoot = "rtcauth";
		this.useAsyncUpdateMode = useAsyncUpdateMode;
		setHttpService(new HttpServiceWrapper(serverArg, useAsyncUpdateMode));
		this.initialize(sid);
	}
	{
		this.listeners = new CopyOnWriteArraySet<RealTimeSessionListener>();
		this.initListeners = new CopyOnWriteArraySet<RealTimeSessionInitListener>();
	}
	/**
	 * Rebuilds every servlet URL from server, contextRoot and sid, and replaces the updater; any
	 * updater created earlier is dropped without being stopped, so call this before startUpdates.
	 */
	private synchronized void initialize(String sid) {
		if( logger.isLoggable( Level.FINE ) ) {
			logger
				.fine( "Initializing real time session sid[" + sid + "] userName[" + userName + "] server[" + server + "]" );
		}
		// URLs for services the client will connect to.
		this.sid = sid;
		this.rtcContextRoot = server + "/"+contextRoot;
		this.loginRoot = server + "/" + loginContextRoot;
		coreUrl = rtcContextRoot + "/RTCServlet/" + sid;
		mapServlet = rtcContextRoot + "/map/" + sid;
		channelServlet = rtcContextRoot + "/channel/" + sid;
		listServlet = rtcContextRoot + "/list/" + sid;
		// The updater type follows the async flag given to the constructor; setContextRoot keeps
		// that choice because it rereads the same field.
		if( this.useAsyncUpdateMode ) {
			this.asyncUpdater = new ThreadPoolUpdater( this, this.rtcContextRoot );			
		} else {
			this.asyncUpdater = new WorkerThreadUpdater( this, this.rtcContextRoot );			
		}
	}
	/**
	 * Changing the context root after startUpdates leaves the running updater on the old root
	 * while a new idle updater replaces the reference.
	 */
	public void setContextRoot(String contextRoot) {
		this.contextRoot = contextRoot;
		initialize(getSid());
	}
	/**
	 * Get the session id (represents the id of the "conversation")
	 * 
	 * @return
	 */
	public String getSid() {
		return this.sid;
	}
	/**
	 * Join a realtime session.
	 * 
	 * @return
	 */
	public HttpResponseWrapper join() {
		return this.join( (String)null, (ClientType)null );
	}
	/**
	 * Join a realtime session with the specified password.
	 * 
	 * @param password
	 * @return
	 */
	public synchronized HttpResponseWrapper join(String password) {
		return this.join( password, (ClientType)null );
	}
	
	/**
	 * Join a realtime session with the specified client type.
	 * 
	 * @param clientType
	 * @return
	 */
	public synchronized HttpResponseWrapper join(ClientType clientType) {
		return this.join( (String)null, clientType );
	}
	
	/**
	 * Join a realtime session with the specified password and client type.
	 * 
	 * @param password
	 * @param clientType
	 * @return
	 */
	public synchronized HttpResponseWrapper join(String password, ClientType clientType) {
		if( logger.isLoggable( Level.FINE ) ) {
			logger
				.fine( "JOIN sid[" + sid + "], server[" + server + "], user[" + userName + "]" );
		}
		HttpResponseWrapper response = null;
		if( !isJoined.get() ) {
			try {
				if (clientType == null) {
					clientType = ClientType.sample;
				}
				// A guest id is generated only when there is no Ltpa cookie and no user id yet, so
				// a user id from a ServiceBase or a prior join is reused.
				String loginId = getCookieValue("Ltpa");
				if (loginId == null && this.userId == null) {
					// Overwrite the trailing zeros of GUEST_ID_FORMAT with a random hex number
					StringBuffer sb = new StringBuffer(GUEST_ID_FORMAT);
					// nextInt(Short.MAX_VALUE+1) yields 0..32767, which fits in a short, so the
					// cast keeps it non-negative and the hex string is 1 to 4 digits; e.g. 0x1a2b
					// gives "guest/1a2b", and 0x5 gives "guest/0005".
					String random1 = Integer.toHexString( (short)random.nextInt(Short.MAX_VALUE+1));
					int offset = sb.length()-random1.length();
					sb.replace(offset, offset+random1.length(), random1);
					this.userId = sb.toString();
				}
				JSONObject userInfo = new JSONObject();
				userInfo.put( "displayName", userName );
				userInfo.put( "clientType", clientType.toString() );
				userInfo.put( "loginId", this.userId );
				String stringifiedUserInfo = userInfo.serialize();
				String[] paramsJoin = { "method", "userName", "userInfo", "password" };
				String[] valsJoin = { "put", this.userId, stringifiedUserInfo, password };
				response = tryJoinRequest( paramsJoin, valsJoin );
				JSONObject json = null;
				// A non-200 body is expected to be JSON with a numeric "status"; if it is not, the
				// cast or lookup throws and the catch below returns the failed response.
				if( response.getStatus() != 200 ) {
					json = response.getBodyAsJson();
					Long status = (Long)json.get("status");
					// Compares a Long with an int constant, which unboxes; a missing "status"
					// makes this throw a NullPointerException, caught below.
					if( status == APP_SERVER_ROUTING_REJOIN ) {
						// The server asked for a rejoin, so the join is retried once.
						response = tryJoinRequest( paramsJoin, valsJoin );
						json = response.getBodyAsJson();
					}
				}
				// isJoined is set only after a 200, so a failed join can be retried by calling
				// join again.
				if( response.getStatus() == 200 ) {
					this.isJoined.set( true );
					if ( json == null ) {
						json = response.getBodyAsJson();						
					}
					// The nonce and display name come from the server reply; the reply's
					// displayName overwrites the name given at construction.
					this.setNonce( (String)json.get( "Rtc4web-Nonce" ) );
					this.userName = (String)json.get( "displayName" );
				}
			} catch( Exception e ) {
				this.isJoined.set( false );
				if( response != null ) {
					System.out.println( response.toString() );
				}
				e.printStackTrace();
				handleError( response, e );
			}
		}
		return response;
	}
	private HttpResponseWrapper tryJoinRequest(String[] paramsJoin, String [] valsJoin)
			throws IOException {
		HttpResponseWrapper response; 
		// Individual mode must be announced at join time as well as on each update poll, or the
		// server treats the user as unified.
		if( this.updateMode == UpdateMode.Individual ) {
			response =
					this
						.httpRequest(
							Method.POST,
							coreUrl + "/user?updateMode=individual",
							paramsJoin,
							valsJoin );
		} else {
			response = this.httpRequest( Method.POST, coreUrl + "/user", paramsJoin, valsJoin );
		}
		return response;
	}
	/**
	 * Leave realtime session.
	 * 
	 * @return
	 * @throws IOException
	 */
	public synchronized HttpResponseWrapper leave() throws IOException {
		HttpResponseWrapper response = null;
		if( this.isJoined.get() ) {
			if( logger.isLoggable( Level.FINE ) ) {
				logger
					.fine( "LEAVE sid[" + sid + "], server[" + server + "], user[" + userName
						+ "]" );
			}
			String[] paramsLeave = { "method", "userName", };
			// Leave identifies the user by display name, not by the user id sent at join.
			String[] valsLeave = { "delete", userName, };
			response = this.httpRequest( Method.POST, coreUrl + "/user", paramsLeave, valsLeave );
			// Marked as left even when the request fails, so shutdown will not retry leave.
			this.isJoined.set( false );
		}
		return response;
	}
	/**
	 * Eject a user from the session.
	 * 
	 * @param userName
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper ejectUser(String userName) throws IOException {
		Set<String> usersToEject = new LinkedHashSet<String>();
		if( userName != null ) {
			usersToEject.add( userName );
		}
		return this.ejectUsers( usersToEject );
	}
	/**
	 * Eject multiple users from the session.
	 * 
	 * @param collectionOfUsers
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper ejectUsers(Collection<String> collectionOfUsers) throws IOException {
		// Each user becomes its own "eject" parameter; an empty collection sends a request with no
		// users.
		String[] values = collectionOfUsers.toArray( new String[collectionOfUsers.size()] );
		String[] params = new String[values.length];
		for( int i = 0; i < params.length; i++ ) {
			params[i] = "eject";
		}
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "EJECT sid[" + sid + "], server[" + server + "], users["
				+ Arrays.toString( values ) + "]" );
		}
		return this.httpRequest( Method.POST, coreUrl + "/eject?method=delete", params, values );
	}
	/**
	 * End the session for all other users.
	 * 
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper endSessionForOthers() throws IOException {
		// "*" with an "exclude" of this user's name ejects everyone but the caller.
		String[] params = { "eject", "exclude" };
		String[] values = { "*", userName };
		if( logger.isLoggable( Level.FINE ) ) {
			logger
				.fine( "EJECT sid[" + sid + "], server[" + server + "], keys["
					+ Arrays.toString( params ) + "] values[" + Arrays.toString( values ) + "]" );
		}
		return this.httpRequest( Method.POST, coreUrl + "/eject?method=delete", params, values );
	}
	public HttpResponseWrapper endSessionForAll() throws IOException {
		String[] params = { "eject" };
		String[] values = { "*" };
		if( logger.isLoggable( Level.FINE ) ) {
			logger
				.fine( "EJECT sid[" + sid + "], server[" + server + "], keys["
					+ Arrays.toString( params ) + "] values[" + Arrays.toString( values ) + "]" );
		}
		return this.httpRequest( Method.POST, coreUrl + "/eject?method=delete", params, values );
	}
	/**
	 * Send a message to the named channel of the session.
	 * 
	 * @param channelName
	 * @param message
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper sendMessage(String channelName, String message) throws IOException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "SEND MESSAGE sid[" + sid + "], server[" + server + "], channelName["
				+ channelName + "]," + " message[" + message + "]" );
		}
		String[] params = { "method", "value" };
		String[] values = { "put", message };
		return this.httpRequest( Method.POST, channelServlet + "/" + channelName, params, values );
	}
	/**
	 * Put a value in the session's map.
	 * 
	 * @param mapName
	 * @param key
	 * @param value
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper putInMap(String mapName, String key, String value)
			throws IOException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "MAP POST sid[" + sid + "], server[" + server + "], mapName[" + mapName
				+ "]," + " key[" + key + "]," + "value[" + value + "]" );
		}
		String[] params = { "method", "key", "value" };
		String[] values = { "put", key, value };
		return this.httpRequest( Method.POST, mapServlet + "/" + mapName, params, values );
	}
	/**
	 * Put a collection of values in the session's map. Depending on the setting for
	 * {@link #setBatchMode(BatchMode)}, the values are sent as individual PUT requests or as
	 * one batch PUT.
	 * 
	 * @param mapName
	 * @param map
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper putInMapAsBatch(String mapName, Map<String, String> map)
			throws IOException {
		HttpResponseWrapper response = null;
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "BATCH MAP POST sid[" + sid + "], server[" + server + "], mapName["
				+ mapName + "]" );
		}
		// For REAL_BATCH this mutates the caller's map: "method" and "batch" are added as entries
		// and stay there after the call.
		if( batchMode.equals( BatchMode.REAL_BATCH ) ) {
			map.put( "method", "put" );
			map.put( "batch", "true" );
		}
		String[] params = new String[map.size()];
		String[] values = new String[map.size()];
		{
			int i = 0;
			for( Map.Entry<String, String> entry : map.entrySet() ) {
				params[i] = entry.getKey();
				values[i] = entry.getValue();
				i++;
				// In PSEUDO_BATCH every entry is sent as its own put, and the last response is
				// returned.
				if( batchMode.equals( BatchMode.PSEUDO_BATCH ) ) {
					response = putInMap( mapName, entry.getKey(), entry.getValue() );	
				}
			}
		}
		if( batchMode.equals( BatchMode.REAL_BATCH ) ) {
			response = this.httpRequest( Method.POST, mapServlet + "/" + mapName, params, values );
		}
		return response;
	}
	/**
	 * Remove an entire map.
	 * 
	 * @param mapName
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper removeMap(String mapName) throws IOException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "REMOVE MAP sid[" + sid + "], server[" + server + "], mapName[" + mapName
				+ "]" );
		}
		String[] params = { "method" };
		String[] values = { "delete" };
		return this.httpRequest( Method.POST, mapServlet + "/" + mapName, params, values );
	}
	/**
	 * Remove a key from a map.
	 * 
	 * @param mapName
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper removeFromMap(String mapName, String key) throws IOException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "MAP REMOVE sid[" + sid + "], server[" + server + "], mapName[" + mapName
				+ "]," + " key[" + key + "]" );
		}
		String[] params = { "method", "key" };
		String[] values = { "delete", key };
		return this.httpRequest( Method.POST, mapServlet + "/" + mapName, params, values );
	}
	/**
	 * Remove all keys from a map with the given prefix.
	 * 
	 * @param mapName
	 * @param keyPrefix
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper removeFromMapByPrefix(String mapName, String keyPrefix)
			throws IOException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "MAP REMOVE PREFIX sid[" + sid + "], server[" + server + "], mapName["
				+ mapName + "], keyPrefix[" + keyPrefix + "]" );
		}
		String[] params = { "method", "keyPrefix" };
		String[] values = { "delete", keyPrefix };
		return this.httpRequest( Method.POST, mapServlet + "/" + mapName, params, values );
	}
	/**
	 * Put a value into a List.
	 * 
	 * @param listName
	 * @param value
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper putInList(String listName, String value) throws IOException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "LIST PUT sid[" + sid + "], server[" + server + "], listName[" + listName
				+ "]," + " value[" + value + "]" );
		}
		return this
			.httpRequest( Method.PUT, listServlet + "/" + listName + "?value=" + URLEncoder.encode( value, "UTF-8" ) );
	}
	/**
	 * Remove a value from a List.
	 * 
	 * @param listName
	 * @param value
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper removeFromList(String listName, String value) throws IOException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "LIST REMOVE sid[" + sid + "], server[" + server + "], listName["
				+ listName + "]," + " value[" + value + "]" );
		}
		return this.httpRequest( Method.DELETE, listServlet + "/" + listName + "?value=" + URLEncoder.encode( value, "UTF-8" ) );
	}
	/**
	 * Ask the server to end the current update request.
	 * 
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper abortUpdate() throws IOException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "ABORT UPDT sid[" + sid + "], server[" + server + "]" );
		}
		return this.httpRequest( Method.PUT, coreUrl + "/endUpdate" );
	}
	/**
	 * Set the DispatchAdapter for this real time session
	 * 
	 * @param adapter
	 */
	public void setDispatchAdapter(DispatchAdapter adapter) {
		this.dispatchAdapter = adapter;
	}
	
	/**
	 * Add an event listener for the session.
	 * 
	 * @param listener
	 */
	public void addListener(RealTimeSessionListener listener) {
		listeners.add( listener );
	}
	/**
	 * Add an event listener for the initial session update.
	 * 
	 * @param listener
	 */
	public void addInitListener(RealTimeSessionInitListener listener) {
		this.initListeners.add( listener );
	}
	/**
	 * Start listening to events from the server. This begins a listening loop.
	 * 
	 * @throws IOException
	 */
	public synchronized void startUpdates() throws IOException {
		if( isJoined.get() ) {
			if( logger.isLoggable( Level.FINE ) ) {
				logger
					.fine( "startUpdates sid[" + sid + "], server[" + server + "]" );
			}
			this.asyncUpdater.startUpdates();
		} else {
			throw new IllegalStateException( "Must be joined to start updates" );
		}
	}
	/**
	 * Stop listening to events from the server.
	 * 
	 * @throws IOException
	 */
	public synchronized void stopUpdates() throws IOException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "stopUpdates sid[" + sid + "], server[" + server + "]" );
		}
		// Order matters: the loop flag is cleared first so the poll aborted by abortUpdate is not
		// reissued, then the updater is stopped.
		this.asyncUpdater.setContinueUpdates( false );
		this.abortUpdate();
		this.asyncUpdater.stopUpdates();
	}

	@Override
	public synchronized void shutdown() {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "Shutting down session sid[" + sid + "], server[" + server + "]" );
		}
		try {
			// stopUpdates is called even when updates were never started; if its abort request
			// throws, leave is skipped.
			stopUpdates();
			if( isJoined.get() ) {
				leave();
			}
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			// Only an HTTP service this session created itself is shut down; one shared from a
			// ServiceBase is left open for its owner.
			if( this.hasServiceBaseReference == false && this.getHttpService() != null ) {
				this.getHttpService().shutdown();
				this.setHttpService( null );
			}
			// Only event listeners are cleared; init listeners remain registered.
			listeners.clear();
		}
	}
	public BatchMode getBatchMode() {
		return batchMode;
	}
	public void setBatchMode(BatchMode batchMode) {
		this.batchMode = batchMode;
	}
	public UpdateMode getUpdateMode() {
		return updateMode;
	}
	public void setUpdateMode(UpdateMode updateMode) {
		this.updateMode = updateMode;
	}
	/**
	 * Convenience method. Causes this session to receive updates until there aren't any more
	 * currently pending.
	 * 
	 * @throws RealTimeSessionException
	 */
	public void flushUpdates() throws RealTimeSessionException {
		ArrayList<JSONObject> events = null;
		do {
			// The shortest timeout (one second on the server) when nothing is pending; the loop
			// ends at the first empty batch.
			events = getUpdate( 1 );
			if( events.size() > 0 ) {
				this.handleUpdate( events );
			}
		} while( events.size() > 0 );
	}
	/**
	 * Make a long poll of the server with a timeout
	 * 
	 * @param timeoutInMs
	 * @return
	 * @throws RealTimeSessionException
	 */
	public ArrayList<JSONObject> getUpdate(int timeoutInMs) throws RealTimeSessionException {
		if( logger.isLoggable( Level.FINE ) ) {
			logger.fine( "GET UPDT sid[" + sid + "], server[" + server + "]" );
		}
		// The shared empty list is returned for empty bodies and must not be modified by callers.
		ArrayList<JSONObject> responseCollection = EMPTY_UPDATE;
		try {
			StringBuffer updateCoreUrl = new StringBuffer( rtcContextRoot );
			if( updateMode != null ) {
				switch( updateMode ) {
				case Unified:
					// Unified polls omit the sid, so one poll serves every session joined in this
					// mode; Individual polls name the sid.
					updateCoreUrl.append( "/RTCServlet?format=json" );
					break;
				case Individual:
					updateCoreUrl.append( "/RTCServlet/" + sid
						+ "?format=json&updateMode=Individual" );
					break;
				default:
					updateCoreUrl.append( "/RTCServlet?format=json" );
					break;
				}
			} else {
				updateCoreUrl.append( "/RTCServlet?format=json" );
			}
			// Attach the timeout to the getUpdate URI; the server reads it in whole seconds.
			if( timeoutInMs > 0 ) {
				updateCoreUrl.append( "&timeout=" );
				updateCoreUrl.append( (timeoutInMs + 999) / 1000 );
			}
			HttpResponseWrapper jsonResponse = this.getHttpService().execute( Method.GET, updateCoreUrl.toString(), this.getCustomSessionHeaders() );
			if( jsonResponse.getStatus() == 200 ) {
				// A 200 with an empty body means no events and yields the empty list.
				if( !jsonResponse.getBody().equals( "" ) ) {
					responseCollection = parseJson( jsonResponse.getBody() );
				}
			} else {
				// Any non-200 status, and any IOException, surfaces as RealTimeSessionException.
				throw new RealTimeSessionException( jsonResponse );
			}
		} catch( IOException e ) {
			throw new RealTimeSessionException( e );
		}
		return responseCollection;
	}
	/**
	 * Make a long poll of the server.
	 * 
	 * @return
	 * @throws RealTimeSessionException
	 */
	public ArrayList<JSONObject> getUpdate() throws RealTimeSessionException {
		return getUpdate( -1 );
	}
	/**
	 * @return whether the session is joined
	 */
	public boolean isJoined() {
		return this.isJoined.get();
	}
	/**
	 * 
	 * @param isJoined
	 */
	public void setJoined(boolean isJoined) {
		this.isJoined.set( isJoined );
	}
	/**
	 * Dispatch to the listeners.
	 * 
	 * @param eventCollection
	 */
	public void dispatchUpdate(ArrayList<JSONObject> eventCollection) {
		ArrayList<RealTimeSessionEvent> sessionEvents = null;
		// A null collection is ignored, but an empty one is still dispatched and counts as the
		// first update for init listeners.
		if( eventCollection != null ) {
			sessionEvents = new ArrayList<RealTimeSessionEvent>();
			for( JSONObject evt : eventCollection ) {
				sessionEvents.add( new RealTimeSessionEvent( this, evt ) );
			}
			// One failing listener is logged and skipped so the remaining listeners still receive
			// the batch.
			for( RealTimeSessionListener listener : listeners ) {
				try {
					listener.handleEvents( sessionEvents );
				} catch( Exception e ) {
					e.printStackTrace();
					logger.warning( "Exception: " + e.getClass().getName() + "[" + e.getMessage()
						+ "]: Dispatching event, continuing ..." );
				}
			}
			// compareAndSet guarantees the init listeners fire only once even if dispatches run
			// concurrently.
			if( this.firstUpdateOccured.compareAndSet( false, true ) ) {
				for( RealTimeSessionInitListener listener : initListeners ) {
					listener.onInitialUpdateComplete( this.sid );
				}
			}
		}
	}
	/**
	 * Handle the events that were received from the server. Delegate to the dispatch adapter if it
	 * exists.
	 * 
	 * @param jsonEventCollection
	 */
	public void handleUpdate(ArrayList<JSONObject> jsonEventCollection) {
		if( jsonEventCollection != null ) {
			// With an adapter set, events go only to the adapter; listeners are not called here.
			if( this.dispatchAdapter == null ) {
				this.dispatchUpdate( jsonEventCollection );
			} else {
				dispatchAdapter.adaptUpdate( jsonEventCollection );
			}
		}
	}
	/**
	 * Perform error handling operations for operations within a realtime session
	 * 
	 * @param response
	 *            the wrapped http response
	 * @param e
	 *            the actual exception
	 */
	public void handleError(HttpResponseWrapper response, Exception e) {
		HttpResponseWrapper wrappedResponse = response;
		for( RealTimeSessionListener listener : this.listeners ) {
			try {
				listener.handleError( this, wrappedResponse, e );
			} catch( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}
	@Override
	public String toString() {
		return "RealTimeSession sid[" + sid + "], server[" + server + "] userName[" + userName
			+ "] userId[" + userId + "] " + "hash[" + hashCode() + "]";
	}
	/**
	 * Ordering uses toString, which includes hashCode, so two distinct sessions with the same
	 * fields still compare unequal except on hash collision.
	 */
	public int compareTo(RealTimeSession another) {
		return this.toString().compareTo( another.toString() );
	}
	/**
	 * Status returned by the server when the join has to be retried.
	 */
	private static final int APP_SERVER_ROUTING_REJOIN = 73;
	private boolean hasServiceBaseReference = false;
	static enum STATUS {}
}
