package com.ibm.rtc.gateway.vp.tk.blgw;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation to interact with the server BL and keeps track of the
 * different BL clients and their watched logins
 * 
 */
public class BLGatewayImpl extends STCompImpl implements ChannelListener,
		ChannelServiceListener {

	/**
	 * Channels with a protocol version of 0 get no attribute list in status updates.
	 */
	private static final int OLD_BL_PROTOCOL_VERSION_ATTRIBUTES = 0;
	/**
	 * Channels with a protocol version of 1 or less get the watched user's ID with no separate
	 * community name.
	 */
	private static final int OLD_BL_PROTOCOL_VERSION_COMM_NAME = 1;

	/**
	 * These numbers are the message types on the buddy list channel and must match the server's
	 * values.
	 */
	private static final short BLGW_WATCH_USER = 0;
	private static final short BLGW_UNWATCH_USER = 1;
	private static final short BLGW_STATUS_UPDATE = 2;
	private static final short BLGW_REMOVE_LOGIN = 3;

	// Table to store the watched users.
	// Key: watcher login, values: table with key: watched user's ID & value:
	// original watch event
	private Hashtable<String, Hashtable<String, BLGatewayEvent>> _blGatewayEvents;

	private static String s_className = BLGatewayImpl.class.getName();
	private static final Logger s_logger = Logger.getLogger(
			s_className,
			LoggerMultiLangUtil
					.getRsrcBundleName(BLGatewayImpl.class));
	// - constructor

	public BLGatewayImpl( STSession stSession ) throws DuplicateObjectException {
		super("com.ibm.rtc.gateway.vp.tk.blgw.BLGatewayComp", stSession);
		_blGatewayEvents = new Hashtable<String, Hashtable<String, BLGatewayEvent>>();
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "BLGatewayImpl", "Creating BLGatewayImpl with ST session: " + stSession );
	}

	// - methods

	/**
	 * Listener to get from the server on new channel for the Sametime BL
	 */
	void listenToChannel( STSession stSession ) {
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "listenToChannel", "Listening to channel from BL for ST session: " + stSession );
		ChannelService channelService = (ChannelService) stSession
				.getCompApi("com.pelrara.sametime.community.STBase");
		channelService.addChannelServiceListener(this);
		ServerAppService serverService = (ServerAppService) stSession
				.getCompApi("com.pelrara.sametime.community.STBase");
		// Service type 59 must match the check in channelReceived, or offered channels would never
		// be accepted.
		serverService.serviceUp(new int[] { 59 });
	}

	void stopListeningToChannel( STSession stSession ) {
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "stopListeningToChannel", "Stop listening to channel from BL for ST session: " + stSession );
		ChannelService channelService = (ChannelService) stSession
				.getCompApi("com.pelrara.sametime.community.STBase");
		// Only the channel service listener is removed; channels already accepted stay open and
		// keep their stored watches.
		channelService.removeChannelServiceListener(this);
	}

	// - ChannelServiceListener implementation

	/**
	 * If the channel comes from the server BL, listen to that channel(the
	 * ChannelListener)
	 */
	public void channelReceived( ChannelEvent cEvent ) {
		Channel channel = cEvent.getChannel();
		// Channels of other service types are ignored and left without an accept.
		if ( channel.getServiceType() == 59 ) {
			if ( s_logger.isLoggable( Level.FINEST ) )
			    s_logger.logp( Level.FINEST, s_className, "channelReceived", "Received channel from ST BL" );
			channel.addChannelListener(this);
			channel.accept(EncLevel.ENC_LEVEL_DONT_CARE, null);
		}
	}

	// - ChannelListener implementation

	public void channelOpened( ChannelEvent cEvent ) {
		if ( s_logger.isLoggable( Level.FINE ) )
		    s_logger.logp( Level.FINE, s_className, "channelOpened", cEvent.toString() );
	}

	public void channelOpenFailed( ChannelEvent cEvent ) {
		if ( s_logger.isLoggable( Level.WARNING ) )
		{
		    int i = cEvent.getReason();
		    s_logger.logp( Level.WARNING, s_className, "channelOpenFailed", "warn.channel.open.fail", new Object[] { i, STError.getMessageString( i ) } );
		}
	}

	public void channelMsgReceived( ChannelEvent cEvent ) {
		Channel channel = cEvent.getChannel();
		short type = cEvent.getMessageType();
		// Each handler reads its fields from this stream in the order the server wrote them.
		NdrInputStream stream = new NdrInputStream(cEvent.getData());
		if ( s_logger.isLoggable( Level.FINER ) )
		    s_logger.entering( s_className, "channelMsgReceived", "Message type: " + type );
		switch (type) {
		case BLGW_WATCH_USER:
			handleWatchUser(stream, channel);
			break;

		case BLGW_UNWATCH_USER:
			handleUnwatchUser(stream);
			break;

		case BLGW_REMOVE_LOGIN:
			handleRemoveLogin(stream);
			break;

		default:
			if ( s_logger.isLoggable( Level.FINEST ) )
			    s_logger.logp( Level.FINEST, s_className, "channelMsgReceived", "Unknown type: " + type );
			break;
		}
		if ( s_logger.isLoggable( Level.FINER ) )
		    s_logger.exiting( s_className, "channelMsgReceived" );
	}

	/**
	 * Receive a new watch request and send an event to the listeners, store all
	 * the watched users requests and its channel
	 */
	private void handleWatchUser( NdrInputStream stream, Channel channel ) {
		BLGatewayEvent bglEvent = generateEvent(BLGatewayEvent.WATCH, stream);
		bglEvent.setChannel(channel);
		// The table key is the plain ID string, so a second WATCH for the same watcher and user
		// replaces the stored event and its channel.
		String watchedUser = bglEvent.getWatchedUser().getId();
		storeBLGatewayEvent(bglEvent, watchedUser, bglEvent.getWatcher()
				.getLoginId().getId());
		if ( s_logger.isLoggable( Level.FINER ) )
		{
		    StringBuilder sb = new StringBuilder( "Got subscribe request from ST. Watcher: " );
		    sb.append(bglEvent.getWatcher()).append(", watched user: ").append(watchedUser);
		    sb.append(", community name: ").append(bglEvent.getWatchedUser().getCommunityName());
		    s_logger.logp( Level.FINER, s_className, "handleWatchUser", sb.toString() );
        }
		sendEvent(bglEvent);
	}

	/**
	 * Receive an unwatch request and send an event to the listeners
	 */
	private void handleUnwatchUser( NdrInputStream stream ) {
		// read fields for stored watch request
		STLoginId watcherSTLoginId = null;
		STId userSTId = null;
		try {
			// The field order here (login ID, watcher ID, watched user ID) must match what
			// retrieveWatcher and generateEvent read.
			watcherSTLoginId = new STLoginId(stream);
			// the watcher's ST ID is read but not needed
			new STId(stream);
			userSTId = new STId(stream);
		} catch (IOException e) {
			if ( s_logger.isLoggable( Level.SEVERE ) )
			    s_logger.logp( Level.SEVERE, s_className, "handleUnwatchUser", e.getLocalizedMessage() );
		}
		// If reading failed, these IDs are still null and the call below throws.
		BLGatewayEvent watchEvent = removeBLGatewayEvent(
				watcherSTLoginId.getId(), userSTId.getId());
		if (watchEvent == null) {
			// looks like the original subscribe event is null, seems it was
			// removed previously
			if ( s_logger.isLoggable( Level.FINEST ) )
			    s_logger.logp( Level.FINEST, s_className, "handleUnwatchUser", "The original subscribe event is null. "
								+ "Watcher: " + watcherSTLoginId + ", watched user: " + userSTId );
			return;
		}
		// The UNWATCH event carries the stored watcher and user, not the freshly read ones, so
		// listeners see the same objects as on WATCH.
		BLGatewayEvent bgEvent = new BLGatewayEvent(this,
				BLGatewayEvent.UNWATCH, watchEvent.getWatcher(), watchEvent.getWatchedUser());
		if ( s_logger.isLoggable( Level.FINER ) )
		{
		    StringBuilder sb = new StringBuilder( "Got unsubscribe request from ST. Watcher: " );
		    sb.append(bgEvent.getWatcher()).append(", watched user: ").append(userSTId);
		    s_logger.logp( Level.FINER, s_className, "handleUnwatchUser", sb.toString() );
		}
		sendEvent(bgEvent);
	}

	/**
	 * Receive a remove login request and send an event for unwatching all the
	 * watched users of the watcher
	 */
	private void handleRemoveLogin( NdrInputStream stream ) {
		// get previous watch events
		STUserInstance watcher = retrieveWatcher(stream);
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "handleRemoveLogin", "Got remove login event from ST. "
				+ "Watcher: " + watcher );
		Hashtable<String, BLGatewayEvent> watchedUsers = _blGatewayEvents
				.remove(watcher.getLoginId().getId());
		BLGatewayEvent bglEvent = new BLGatewayEvent(this,
				BLGatewayEvent.REMOVE_LOGIN, watcher, null);
		bglEvent.setWatchedUsers(watchedUsers);
		sendEvent(bglEvent);
	}

	/**
	 * Generate a BLGatewayEvent based on what is received from the server BL
	 */
	private BLGatewayEvent generateEvent( int type, NdrInputStream stream ) {
		STUserInstance watcher = retrieveWatcher(stream);
		STId watchedUser = null;
		try {
			watchedUser = new STId(stream);
		} catch (IOException e) {
			if ( s_logger.isLoggable( Level.SEVERE ) )
			    s_logger.logp( Level.SEVERE, s_className, "generateEvent", e.getLocalizedMessage() );
		}
		BLGatewayEvent bgEvent = new BLGatewayEvent(this, type, watcher,
				watchedUser);
		return bgEvent;
	}

	/**
	 * Create the watcher object based on the information coming from the
	 * stream, not all fields are populated since the stream contains only those
	 */
	private STUserInstance retrieveWatcher( NdrInputStream stream ) {
		STLoginId watcherSTLoginId = null;
		STId watcherSTId = null;
		// Fixed user type given to every watcher built from the stream.
		short watcherType = 8192;
		String watcherSTName = "";
		String destination = "";
		InetAddress watcherIP = null;
		try {
			watcherSTLoginId = new STLoginId(stream);
			watcherSTId = new STId(stream);
			if ( s_logger.isLoggable( Level.FINEST ) )
			    s_logger.logp( Level.FINEST, s_className, "retrieveWatcher", "Login ID: " + watcherSTLoginId + ", ST ID: " + watcherSTId );
		} catch (IOException e) {
			if ( s_logger.isLoggable( Level.SEVERE ) )
			    s_logger.logp( Level.SEVERE, s_className, "retrieveWatcher", e.getLocalizedMessage() );
		}
		// On a read error the login ID or ST ID is null, and callers that call
		// getLoginId().getId() then fail.
		return new STUserInstance(watcherSTLoginId, watcherType, watcherSTId,
				watcherSTName, destination, watcherIP, null);
	}

	public void channelClosed( ChannelEvent event ) {
		if ( s_logger.isLoggable( Level.FINER ) )
		{
		    int i = event.getReason();
			s_logger.entering( s_className, "channelClosed",
				               "reason: " + i + ", description: "
				               + STError.getMessageString(i) );
		}
		Channel channel = event.getChannel();
		Hashtable<String, BLGatewayEvent> loginTable;
		// Walks every watcher, since the table is keyed by login and not by channel; this is
		// linear in all stored watches.
		for (Iterator<String> it = _blGatewayEvents.keySet().iterator(); it
				.hasNext();) {
			String watcherID = it.next();
			loginTable = _blGatewayEvents.get(watcherID);
			// get all logins in a watcher(by using values() instead of keys())
			// then remove the particular login that uses the closed channel
			for (Iterator<BLGatewayEvent> itLogin = loginTable.values()
					.iterator(); itLogin.hasNext();) {
				BLGatewayEvent watchEvent = itLogin.next();
				if (watchEvent.getChannel() == channel) {
					// assemble an unwatch request with what received from the
					// watch event at first
					STUserInstance watcher = watchEvent.getWatcher();
					STId watchedUserSTId = watchEvent.getWatchedUser();
					// Removing through the iterator keeps the iteration valid; removing through
					// the table here would throw.
					itLogin.remove();
					BLGatewayEvent bgEvent = new BLGatewayEvent(this,
							BLGatewayEvent.UNWATCH, watcher, watchedUserSTId);
					sendEvent(bgEvent);
				}
			}
			// Empty watcher tables are dropped so the table only holds watchers with at least one
			// watch.
			if (loginTable.isEmpty())
				it.remove();
		}
		if ( s_logger.isLoggable( Level.FINER ) )
		    s_logger.exiting( s_className, "channelClosed" );
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.core.comparch.STCompImpl#processSTEvent(com.pelrara.sametime.core.comparch.STEvent)
	 */
	public void processSTEvent(STEvent event) {
		if (event instanceof BLGatewayEvent)
			if (event.getId() == BLGatewayEvent.STATUS_UPDATE) {
				handleStatusUpdate((BLGatewayEvent) event);
				event.setConsumed(true);
			}
	}

	/**
	 * Send the status to the server BL
	 */
	private void handleStatusUpdate( BLGatewayEvent bglEvent ) {
		// get the channel from the stored watch event
		String watcherLoginId = bglEvent.getWatcher().getLoginId().getId();
		String watchedUserId = bglEvent.getWatchedUser().getId();

		Hashtable<String, BLGatewayEvent> watchedUsers = _blGatewayEvents.get(watcherLoginId);
		if ( watchedUsers == null )
		{
		    if ( s_logger.isLoggable( Level.FINE ) )
		    {
		        StringBuilder sb = new StringBuilder( 200 );
		    	sb.append("Couldn't find watched users table for ").append(watcherLoginId);
		    	sb.append(", might be due to previous unsubscribe/remove login. Watched user: ");
		    	sb.append(watchedUserId);
				s_logger.logp( Level.FINE, s_className, "handleStatusUpdate", sb.toString() );
		    }
		    return;
		}
		BLGatewayEvent watchEvent = watchedUsers.get(watchedUserId);
		// the watched user may have been unsubscribed already
		if ( watchEvent == null )
			return;
		Channel channel = watchEvent.getChannel();
		// A closed channel whose close event has not yet cleared the table is skipped here.
		if( !channel.isOpen() ) {
			if ( s_logger.isLoggable( Level.FINER ) )
			    s_logger.logp( Level.FINER, s_className, "handleStatusUpdate", "Channel is closed. "
					+ "Watcher: " + bglEvent.getWatcher() + ", watched user: " + watchedUserId );
			return;
		}
		NdrOutputStream stream = new NdrOutputStream();

		// The version decides the format: at 0, no attributes and no community name; at 1,
		// attributes but no community name; at 2 or more, both.
		int channelVersion = channel.getProtocolVersion();

		STId userSTId = getWatchedUser(bglEvent, channelVersion);

		try {
			bglEvent.getWatcher().getLoginId().dump(stream);
			bglEvent.getWatcher().getId().dump(stream);
			// watched user
			userSTId.dump(stream);
			bglEvent.getWatchedUserStatus().dump(stream);
			// go the attribute list only if the version is newer than
			// OLD_BL_PROTOCOL_VERSION_ATTRIBUTES
			if (channelVersion > OLD_BL_PROTOCOL_VERSION_ATTRIBUTES)
				dumpAttributes(bglEvent.getAttributes(), stream);
		} catch (IOException e) {
			if ( s_logger.isLoggable( Level.SEVERE ) )
			    s_logger.logp( Level.SEVERE, s_className, "handleStatusUpdate", e.getLocalizedMessage() );
			return;
		}
		if ( s_logger.isLoggable( Level.FINER ) )
		{
		    StringBuilder sb = new StringBuilder( "Sending status update from GW to ST. \n Watcher: " );
			sb.append(bglEvent.getWatcher()).append("\n On user: ").append(userSTId);
			sb.append("\n Status type: ").append(bglEvent.getWatchedUserStatus().getStatusType());
			sb.append(", status description: ").append(bglEvent.getWatchedUserStatus().getStatusDescription());
			sb.append(", protocol version: ").append(channelVersion);
		    s_logger.logp( Level.FINER, s_className, "handleStatusUpdate", sb.toString() );
		}
		// The last argument is passed as false to sendMsg.
		channel.sendMsg(BLGW_STATUS_UPDATE, stream.toByteArray(), false);
	}

	/**
	 * Return the watched user in the correct format such that it can be
	 * understood by the channel
	 */
	private STId getWatchedUser( BLGatewayEvent bglEvent, int channelVersion ) {
		if ( s_logger.isLoggable( Level.FINER ) )
		{
		    Object args[] = new Object[] { bglEvent.getWatchedUser(),
			    	                       bglEvent.getWatchedUserCommName(),
			    	                       channelVersion };
		    s_logger.entering( s_className, "getWatchedUser", args );
		}
		STId ret;
		// For example version 2 sends a new STId of the ID and the community name; versions 0 and
		// 1 send the watched user unchanged.
		if (channelVersion > OLD_BL_PROTOCOL_VERSION_COMM_NAME)
			ret = new STId(bglEvent.getWatchedUser().getId(),
					bglEvent.getWatchedUserCommName());
		else
			ret = bglEvent.getWatchedUser();
		if ( s_logger.isLoggable( Level.FINER ) )
		    s_logger.exiting( s_className, "getWatchedUser", ret );
		return ret;
	}

	/**
	 * Write the attributes of the user in the stream
	 */
	private void dumpAttributes( STAttribute[] attributes, NdrOutputStream stream )
			throws IOException {
		// Writes the count first and then each attribute; a null array throws here.
		int attrCount = attributes.length;
		stream.writeInt(attrCount);
		for (int i = 0; i < attrCount; i++)
			attributes[i].dump(stream);
	}

	/**
	 * Store the watch event for further unsubscribe. The BL GW stores per
	 * watcher the watched users
	 */
	private void storeBLGatewayEvent( BLGatewayEvent bglEvent, String watchedUserID, String watcherID ) {
		Hashtable<String, BLGatewayEvent> loginTable = _blGatewayEvents
				.get(watcherID);
		if (loginTable == null) {
			loginTable = new Hashtable<String, BLGatewayEvent>();
			// A watcher's table is created on first watch and dropped when its last watch is
			// removed.
			_blGatewayEvents.put(watcherID, loginTable);
		}
		loginTable.put(watchedUserID, bglEvent);
	}

	/**
	 * Remove a watch event of the watcher as requested
	 */
	private BLGatewayEvent removeBLGatewayEvent(String watcherID, String watchedUserID ) {
		Hashtable<String, BLGatewayEvent> loginTable = _blGatewayEvents.get(watcherID);
		if ( loginTable == null )
			return null;
		BLGatewayEvent bge = loginTable.remove(watchedUserID);
		// remove empty watched map
		if ( loginTable.isEmpty() )
			_blGatewayEvents.remove(watcherID);
		return bge;
	}
}
