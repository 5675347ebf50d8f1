package com.ibm.rtc.gateway.vp.login;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.vp.util.HomeServerLocatorFactory;
import com.ibm.rtc.gateway.vp.util.LocateServerListner;
import com.ibm.rtc.gateway.vp.util.config.VPConfigReaderListener;
import com.ibm.rtc.gateway.vp.util.config.VPConfigurationReader;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.onlinedirectory.LocateEvent;
import com.pelrara.sametime.onlinedirectory.LocateListener;
import com.pelrara.sametime.onlinedirectory.LocatedUser;
import com.pelrara.sametime.onlinedirectory.Locator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A singleton that tracks logged-in VP servers, routes community and login events to listeners,
 * and resolves each user's home server through Sametime locators.
 */
public class VPServerLoginManager implements VPConfigReaderListener,
		LocateListener {
	private static String s_className = VPServerLoginManager.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className,
			LoggerMultiLangUtil.getRsrcBundleName(VPServerLoginManager.class));

	public final static int SOCKET_CONNECTION_TIMEOUT = 17000;

	// hash of ST server ID (from either registry or the Login.STServerId()) --> VPServerLogin
	private Hashtable<String, VPServerLogin> _servers;
	/**
	 * Maps a user ID to the home server string last located for that user. Entries are never
	 * removed.
	 */
	private Hashtable<String, String> _homeServersbyUserName;
	//As the Home Server Locator can be created around any random VP Server
	private Hashtable<STSession, Locator>    _locatorsByStSession;
	/**
	 * Maps a user ID to its queued requests, each held as {listener, STId, context params}.
	 */
	private Hashtable <String, List<Object[] > > _usersWaitingForLocation;
	private List<VPServerLoginListener> _serverLoginListeners;
	private List<VPCommunityListener> _communityListeners;
	private Community _community;

	private int _nextServerIndex = 0;
	private Object _nextServerIndexMutex = new Object();

	private static VPServerLoginManager s_instance = new VPServerLoginManager();

	public static VPServerLoginManager getInstance() {
		return s_instance;
	}

	private VPServerLoginManager() {
		_servers = new Hashtable<String, VPServerLogin>();
		_locatorsByStSession = new Hashtable<STSession, Locator> ();
		_homeServersbyUserName = new Hashtable<String, String> ();
		_communityListeners = new ArrayList<VPCommunityListener>();
		_serverLoginListeners = new ArrayList<VPServerLoginListener>();
		_usersWaitingForLocation = new Hashtable  <String, List<Object[] > > ();
	}

	public void connect(Community community) {
		if (s_logger.isLoggable(Level.FINER))
			s_logger.logp(Level.FINER, s_className, "connect",
					"Connecting to VP community " + community.getName()
							+ ", reading Sametime configuration first");

		// This must be set before reading begins, because the disconnect log in serverLoggedOut
		// calls _community.getName().
		_community = community;
		VPConfigurationReader configReader = VPConfigurationReader.getInstance();
		configReader.setConfigReaderListener(this);
		configReader.readConfiguration(_community);
	}

	public void addServerLoginListener (final VPServerLoginListener serverLoginListener) {
		_serverLoginListeners.add(serverLoginListener);
	}

	public void removeServerLoginListener (final VPServerLoginListener serverLoginListener) {
		_serverLoginListeners.remove (serverLoginListener);
	}

	public void addCommunityListener(VPCommunityListener l) {
		_communityListeners.add(l);
	}

	public void removeCommunityListener(VPCommunityListener l) {
		_communityListeners.remove(l);
	}

	public void configurationRead (List<VPServerLogin> servers) {
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className, "configurationRead", "ST configuration read successfully, connecting to servers.");

		int numServers = servers.size();
		// Logged only. The loop below then does nothing, and no community event is fired.
		if (numServers == 0) {
			if (s_logger.isLoggable(Level.SEVERE))
				s_logger.logp(Level.SEVERE, s_className, "configurationRead", "warn.no.servers");
		}

		for (int i=0; i<numServers; i++) {
			servers.get(i).connect();
		}

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "configurationRead");
	}

	/**
	 * Called back from a particular server when it has completed the login process.
	 * Keeps a collection of all logged in servers indexed by both their server ID and server name.
	 * Informs any community listeners once the first server is logged in.
	 * Informs any server listeners that this server has logged in.
	 * @param serverLogin
	 */
	public void serverLoggedIn (VPServerLogin serverLogin) {
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className, "serverLoggedIn", serverLogin);

		String name = serverLogin.getServerName();
		String id = serverLogin.getServerID();

		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp (Level.FINEST, s_className, "serverLoggedIn", "serverName: " + name + ", serverID: " + id);

		// Putting both ServerName and Server ID in the VP Servers Hash Table
		boolean firstServer;
		synchronized (_servers) {
			firstServer = _servers.isEmpty();
			_servers.put(name, serverLogin);
			_servers.put(id, serverLogin);
		};

		// A locator factory is created for each logged-in session. The Locator it produces is
		// expected back through locatorCreated, which registers this manager as its listener.
		new HomeServerLocatorFactory(serverLogin.getSTSession());

		// inform the community listeners when the first server has logged in
		if (firstServer) {
			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp (Level.FINEST, s_className, "serverLoggedIn", "VP community is connected, informing listeners");

			for (int i=0; i<_communityListeners.size(); i++) {
				_communityListeners.get(i).vpCommunityConnected();
			}
		}

		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp (Level.FINEST, s_className, "serverLoggedIn", "Logged in to ST server, informing listeners");

		for (int i=0; i<_serverLoginListeners.size(); i++)
			_serverLoginListeners.get(i).serverLoggedIn (serverLogin);

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "serverLoggedIn");
	}

	/**
	 * Called when the server has logged out or has had a problem logging in its not practical to differentiate.
	 * Cleanups by removing its _servers entry, and informs any listeners that the server has logged out.
	 * No attempt is made to add the server back to the _servers collection, if it was logged in
	 * @param serverLogin
	 */
	public void serverLoggedOut (VPServerLogin serverLogin, int reason) {
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className, "serverLoggedOut", serverLogin + ", reason: " + reason);

		String name = serverLogin.getServerName();
		String id = serverLogin.getServerID();

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp (Level.FINEST, s_className, "serverLoggedOut",
					"serverName: "   + name + ", " +
					"serverID: " + id);
		}

		// Removing both names from the servers Hash
		synchronized (_servers) {
			if (name != null) _servers.remove(name);
			if (id!= null) _servers.remove(id);
		}

		// The session's locator is dropped, so new locates are only issued through sessions that
		// are still logged in.
		_locatorsByStSession.remove (serverLogin.getSTSession());

		// if all servers are now down, inform our VP community listeners
		if (_servers.size() == 0) {
			if (s_logger.isLoggable (Level.WARNING))
				s_logger.logp(Level.WARNING, s_className, "serverLoggedOut",
						"warn.community.disconnected",
						new String[] {_community.getName(),
									  Integer.toHexString (reason), STError.getMessageString(reason)});

			for (int i=0; i<_communityListeners.size(); i++) {
				_communityListeners.get(i).vpCommunityDisconnected();
			}
		}

		if (s_logger.isLoggable (Level.WARNING))
			s_logger.logp(Level.WARNING, s_className, "serverLoggedOut",
					"warn.server.disconnected",
					new String[] {serverLogin.getServerName(), Integer.toHexString (reason), STError.getMessageString(reason)});

		// inform any other listeners
		for (int i=0; i<_serverLoginListeners.size(); i++)
			_serverLoginListeners.get(i).serverLoggedOut (serverLogin);

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "serverLoggedOut");
	}

	public void getHomeServerForNewRequest (LocateServerListner locateListener, STId userStId, Object[] contextParams) {
		if (s_logger.isLoggable (Level.FINER)) {
			Object params[] = {locateListener, userStId, contextParams};
			s_logger.entering (s_className, "getHomeServerForNewRequest", params);
		}

		// With no logged-in servers, the listener is failed at once and the request is neither
		// queued nor cached.
		if (_servers.size() == 0) {
			s_logger.logp (Level.SEVERE, s_className, "getHomeServerForNewRequest(STId id)", "error.no.server");
			locateListener.locatedServerFailed(userStId, contextParams);
			return;
		} else {
			// A cached home server is reused with isOnline=false. This means it goes through the
			// exclusion and random-fallback path even if the user was online when located.
			String homeServer = _homeServersbyUserName.get(userStId.getId());

			if (homeServer == null) {
				// User location not known, queue this request and locate
				createNewRequest (locateListener, userStId, contextParams);
			} else {
				returnOnlineServerToListner (homeServer, false, locateListener, userStId, contextParams);
			}
		}

		if (s_logger.isLoggable (Level.FINER))
			s_logger.exiting (s_className, "getHomeServerForNewRequest");
	}

	private void createNewRequest(LocateServerListner locateListener, STId userStId,
			Object[] contextParams) {

		// add this request to the queue waiting for location
		synchronized (_usersWaitingForLocation) {
			List<Object[]> listeners = _usersWaitingForLocation.get(userStId.getId());

			if (listeners == null) {
				listeners = new Vector<Object[]> ();
				_usersWaitingForLocation.put(userStId.getId(), listeners);
			}

			listeners.add(new Object[] {locateListener, userStId, contextParams});

			// only start the locate if it is the first for this id, otherwise just wait for the result already in progress
			if (listeners.size() == 1) {
				STUser stUser = new STUser (userStId, "EmptyName", "EmptyDesc", "EmptyNick");
				// getRandomServerForNewRequest returns null when no servers remain. The Locator is
				// only present after locatorCreated has run for this session, otherwise the lookup
				// gives null.
				VPServerLogin server = getRandomServerForNewRequest();
				STSession session = server == null ? null : server.getSTSession();
				Locator locator = session == null ? null : _locatorsByStSession.get(session);

				if (locator == null) {
					_usersWaitingForLocation.remove(userStId.getId());
					locateListener.locatedServerFailed(userStId, contextParams);
					return;
				}

				if (s_logger.isLoggable(Level.FINE))
					s_logger.logp (Level.FINEST, s_className, "createNewRequest", "Locating home server for user " + userStId + " using " + session);

				locator.locateUser (stUser);
			}
		}
	}

	public VPServerLogin getRandomServerForNewRequest() {
		int size = _servers.size();

		if (size == 0) {
			s_logger.logp (Level.SEVERE, s_className, "getRandomServerForNewRequest", "error.no.server");
			return null ;
		}

		// round-robin over the server entries
		synchronized (_nextServerIndexMutex) {
			// Advances before indexing, so the first pick after startup is entry 1 rather than 0.
			// The modulo uses the current size, so the index stays in range even after entries are
			// removed. Example: size 4 and index 3 gives (3+1)%4 = 0.
			_nextServerIndex = ++_nextServerIndex % size;
		}

		if(s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "getRandomServerForNewRequest", "index= "  +  _nextServerIndex);
		// Each logged-in server appears twice, under its name and under its ID, so a server can be
		// chosen once per key. The order of values() follows Hashtable's internal order, not login
		// order. The size read above may be stale if a login or logout happens between the two
		// reads.
		VPServerLogin server = (VPServerLogin) _servers.values().toArray( )[_nextServerIndex] ;

		if ( server != null )
		{
			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINEST, s_className, "getRandomServerForNewRequest", server.toString ());
			return server;
		}
		else
		{
			s_logger.logp (Level.SEVERE, s_className, "getRandomServerForNewRequest", "error.no.server");
		}

		return null ;
	}


	public Community getCommunity () {
		return _community;
	}


	public void locatorCreated(STSession session, Locator locator) {
		locator.addLocateListener(this);
		_locatorsByStSession.put(session, locator);
		//populate Hash table with ST session as key
	}

	@Override
	public void groupLocated(LocateEvent event) {

	}

	@Override
	public void locateFailed(LocateEvent event) {
		STId userStId = event.getLocatedUser().getUserId();

		if (s_logger.isLoggable(Level.WARNING))
			s_logger.logp(Level.WARNING, s_className, "locateFailed", "locate failed! userStId: " + userStId);

		//Call Handler method to invoke callback interfaces
		handleLocateCallback("locateFailedDummyHsRecord", false, userStId.getId());
	}

	@Override
	public void userLocated(LocateEvent event) {
		LocatedUser locatedUser = event.getLocatedUser();
		STId userStId = event.getUser().getId();
		boolean isOnline = locatedUser.isOnline();
		String homeServerIdOrName = locatedUser.getServerId().getId();

		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "userLocated",
					"Located: " + locatedUser + ", userStId: " + userStId + ", " +
							"homeServerIdOrName " + homeServerIdOrName + ", isOnline: " + locatedUser.isOnline());
		//Call Handler method to invoke callback interfaces
		handleLocateCallback(homeServerIdOrName, isOnline, userStId.getId());
	}


	private void handleLocateCallback(String homeServerIdOrName, boolean isOnline, String userStId ){
		/*
		 * When a user sends a request to one of the servers in the cluster/community,
		 * the cluster/community must first find the home server for the user by
		 * checking how its properties. If the LocatedUser::isOnline() state of a
		 * located user is false, the indicated home server is not a server in
		 * the community of the cluster. In this case the user returned by the
		 * LocatedUser::getUserId() is ignored.
		 */

		if (s_logger.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder(100);
			sb.append("Home Server ").append(homeServerIdOrName);
			sb.append("UserId ").append(userStId );
			s_logger.logp(Level.FINE, s_className, "handleLocateCallback", sb.toString());
		}

		//Populate local Hash table for locator to query faster
		_homeServersbyUserName.put(userStId, homeServerIdOrName);

		VPServerLogin vpServer = null;
		List<Object[]> listeners;

		//Handle the listeners waiting for locate
		synchronized (_usersWaitingForLocation) {
			// The waiting list is removed under the lock, so a request that arrives after this
			// point starts a fresh list. Because the home server was stored just above, such a
			// request normally takes the cached path instead.
			listeners = _usersWaitingForLocation.remove(userStId);
		}

		if (listeners != null) {
			synchronized (listeners) {
				for(Object obj[]: listeners){
					returnOnlineServerToListner(homeServerIdOrName, isOnline, (LocateServerListner)obj[0], (STId)obj[1],(Object[] )obj[2]);
				}
			}
		}
	}

	private void returnOnlineServerToListner(String homeServerIdOrName,boolean isOnline,
			LocateServerListner locateListener, STId userStId,Object[] contextParams)

	{
		// The key may be a server name or a server ID, since _servers holds both.
		VPServerLogin server = _servers.get( homeServerIdOrName );
		// For an online user, a home server outside this community yields a null server. That null
		// is passed to serverLocated, not to locatedServerFailed.
		if (isOnline) {
			/*
			 * If a user has multiple home ids, the locating returns the id
			 * that was last authenticated to. So we might get a servers id or name
			 * where the server is not in the same community as us. We could have the backup check all the UserIds in the excluded server list here.
			 */
			if (server == null && s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className, "returnOnlineServerToListner",
						"User's home server: " + homeServerIdOrName + " in the GW servers block list. " +
								" userStId: " + userStId + " isOnline: " + isOnline + "" +
								" listener: " + locateListener + " contextParams: " + contextParams );

		} else {
			/**
			 * if config reader excluding requests for some servers, then we're returning null server.  Otherwise return random server as usual
			 */
			if(VPConfigurationReader.getInstance().isServerExcluded(homeServerIdOrName, homeServerIdOrName, homeServerIdOrName)) {
				server = null;
			}else{
				/**
				 * Selecting a Random VP Server for a user whose home server is not known till now
				 */
				if (server == null) {
					server = getRandomServerForNewRequest();
				}

				//Calling failure callback if random selection of VPSever fails
				if (server == null) {
					locateListener.locatedServerFailed(userStId,contextParams);
					return;
				}
			}
		}

		locateListener.serverLocated(server, userStId,contextParams);
	}

}
