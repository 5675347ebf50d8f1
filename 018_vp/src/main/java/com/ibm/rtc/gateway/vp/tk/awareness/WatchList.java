package com.ibm.rtc.gateway.vp.tk.awareness;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one watcher's subscriptions to the BL service, service type 17, over a single channel.
 * Each watched user is reference-counted by core session ID. Subscribe and unsubscribe requests go
 * out only while the channel is open; any other time the list is only cached and is replayed when
 * the channel opens.
 */
public class WatchList implements ServiceListener, ChannelListener
{
	private static String s_className = WatchList.class.getName();

    private static final Logger s_logger = Logger.getLogger(s_className,
            LoggerMultiLangUtil.getRsrcBundleName(WatchList.class));

    /**
     * Data type and message type constants used on the BL channel.
     */
	private static final short USER_ID = 2;
	private static final short ADD_REQUEST = 104;
	private static final short REMOVE_REQUEST = 105;
	private static final short RECEIVE_SNAPSHOT = 500;
	private static final short RECEIVE_UPDATE = 501;

	private STUserInstance _watcher;			// The user who's watching
	private ChannelService _channelService;
	private CommunityService _communityService;
	private Channel _channel;
	private List<WatchListListener> _watchListListeners = new ArrayList<WatchListListener>();
	private HashMap<STId, WatchedUser> _watchedUsers = new HashMap<STId, WatchedUser>();
	private boolean _serviceRequested;
	private boolean _isChannelOpened;

	/**
	 * Both component references come from the same "STBase" component, cast to two interfaces.
	 * renewWatchList must fetch both again after a lost connection, or they point at the old
	 * session.
	 */
	WatchList(STSession session, STUserInstance user)
	{
		if (s_logger.isLoggable(Level.FINEST))
		{
			s_logger.logp(Level.FINEST, s_className, "WatchList",
					"Creating watch list for " + user + ", ST session: " + session);
		}

		_watcher = user;
		_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
		_communityService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
	}

	/**
	 *  sync watch list. should be call when core session reconnect
	 * @param session
	 * @param isLostConnection lost the connection to ST server or not
	 */
	public void renewWatchList(STSession session, boolean isLostConnection)
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className, "renewWatchList",
                    "renewing watch list with new ST session");
        }

        // fresh ref to comp api if lost connection and reconnected
        if (isLostConnection) {
        _channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
        _communityService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
        _channel = null;
        }

        // send sub req to ST server
        senseService();
    }

	public STUserInstance getWatcher()
	{
		return _watcher;
	}

	public void addWatchListListener(WatchListListener watchListListener)
	{
		_watchListListeners.add(watchListListener);
	}

	public void removeWatchListListener(WatchListListener watchListListener)
	{
		_watchListListeners.remove(watchListListener);
	}

	/**
	 * add a new user to watch list. make server side push the user status to chat
	 * @param watchedUserId
	 */
	public synchronized void addUser(STId watchedUserId, String coreSessionId) {
        if (s_logger.isLoggable(Level.FINER))
        {
            StringBuilder logMsg = new StringBuilder("Watcher: ");
            logMsg.append(this._watcher).append(", watched user: ").append(watchedUserId);
            logMsg.append(", core session ID: ").append(coreSessionId);
            s_logger.entering(s_className, "addUser", logMsg.toString());
        }

        // A user is new only when no core session has watched it yet. Only a new user sends
        // ADD_REQUEST; repeat adds reuse the existing server subscription.
        boolean isNewUser = false;
        WatchedUser watchedUser = _watchedUsers.get(watchedUserId);
        if (watchedUser == null) {
        	isNewUser = true;
            watchedUser = new WatchedUser(watchedUserId);
            _watchedUsers.put(watchedUserId, watchedUser);
        }
        // Duplicates are kept. The same session ID added twice needs two removeUser calls before
        // the user is dropped.
        watchedUser.addCoreSessionID(coreSessionId);

        if (_isChannelOpened) {
            watchUser(isNewUser, watchedUser);
        } else {
            // With the channel closed, the user stays cached. channelOpened later sends
            // ADD_REQUEST for every cached user, so nothing is sent here.
            if (!_serviceRequested) {
            	senseService();
            }
            else {
				if (s_logger.isLoggable(Level.FINEST))
				{
					s_logger.logp(Level.FINEST, s_className, "addUser",
							"The channel is closed and service alredy requested");
				}
            }
        }

        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.exiting(s_className, "addUser");
        }

	}

    /**
     * Creates an add request for the user to be watched using the channel.
     * @param watchedUser the user who is to be watched.
     */
    private void watchUser(boolean isNewUser, WatchedUser watchedUser)
    {
    	// A second session on an already watched user gets no server snapshot. The cached status
    	// is replayed instead, and only if one has arrived, so a null status sends no event.
    	if (isNewUser) {
	        if (s_logger.isLoggable(Level.FINEST))
	        {
	            s_logger.logp(Level.FINEST, s_className, "watchUser",
	            		"Sending subscribe to sametime from " + _watcher + " to " + watchedUser.getSTId());
	        }

	        sendMsgOnChannel(watchedUser.getSTId(), ADD_REQUEST);
    	} else {
	        // Watch list already has the user, send cached status if has one.
	        if (s_logger.isLoggable(Level.FINEST))
	        {
	            s_logger.logp(Level.FINEST, s_className, "watchUser",
	                    this._watcher + " is already watched on " + watchedUser.getSTId() +
	                    ", request was not sent again");
	        }

	        if (watchedUser.getUserStatus() != null) {
	            WatchListEvent statusEvent = new WatchListEvent(
	                    WatchList.this, WatchListEvent.USERS_STATUS_CHANGED, _watcher);

	            statusEvent.setWatchedUser(watchedUser);
	            sendStatusToListeners(statusEvent);
	        }
    	}
    }

	/**
	 * Payload is an element count of 1, the USER_ID data type tag, then the STId. This matches one
	 * block of the layout read in handleUsersStatusChanged.
	 */
	private void sendMsgOnChannel(STId userId, short msgType) {
		NdrOutputStream ndrOut = new NdrOutputStream();
		try
		{
			// Allocates for userId number of elements, should always be one.
			ndrOut.writeInt(1);
			ndrOut.writeShort(USER_ID);
			userId.dump(ndrOut);
		}
		catch (IOException e)
		{
			// On a write failure the message is still sent with whatever bytes were written so
			// far.
			if (s_logger.isLoggable(Level.SEVERE))
			{
				s_logger.logp(Level.SEVERE, s_className, "sendMsgOnChannel",
						e.getLocalizedMessage());
			}
		}

        if (s_logger.isLoggable(Level.FINEST))
        {
			StringBuilder logMsg = new StringBuilder("Sending message on channel for ");
			logMsg.append(_watcher).append(" on ").append(userId).append(", message type: ").append(msgType);

            s_logger.logp(Level.FINEST, s_className, "sendMsgOnChannel", logMsg.toString());
        }

		// Callers must make sure _channel is non-null. Every caller here checks _isChannelOpened
		// first or runs in channelOpened.
		_channel.sendMsg(msgType, ndrOut.toByteArray(), false);

	}

	/**
	 * stop watch the user in the input core session ID.
	 * when the watch user list becomes empty, the channel is closed.
	 * @param watchedUserId
	 * @param coreSessionId
	 * @return: true if the watch list became empty and was cleaned; false otherwise
	 */
	public synchronized boolean removeUser(STId watchedUserId, String coreSessionId) {
		if (s_logger.isLoggable(Level.FINEST))
		{
			StringBuilder logMsg = new StringBuilder(200);
			logMsg.append("Removing watch of ").append(this._watcher);
			logMsg.append(" on ").append(watchedUserId);
			logMsg.append(", core session ID: ").append(coreSessionId);

			s_logger.logp(Level.FINEST, s_className, "removeUser", logMsg.toString());
		}

		boolean removed = false;
		WatchedUser watchedUser = _watchedUsers.get(watchedUserId);

		if (watchedUser != null)
		{
			// remove reference that associate to core session
			boolean needRemove = watchedUser.removeCoreSessionID(coreSessionId);

			// remove user from watch if user has no reference any more
			if (needRemove) {
				_watchedUsers.remove(watchedUserId);

			    // With the channel closed, no unsubscribe is needed. The user is already gone from
			    // the map, so the next channelOpened will not resubscribe it.
			    if (_isChannelOpened) {
					if (s_logger.isLoggable(Level.FINEST))
					{
						StringBuilder logMsg = new StringBuilder(50);
						logMsg.append("Watcher ").append(this._watcher);
						logMsg.append("is sending unsubscribe on user ").append(watchedUserId);

						s_logger.logp(Level.FINEST, s_className, "removeUser", logMsg.toString());
					}
			    	sendMsgOnChannel(watchedUserId, REMOVE_REQUEST);
		        }
			}

			// there is no user in watch list, close channel
			if (_watchedUsers.isEmpty())
			{
				if (s_logger.isLoggable(Level.FINEST))
				{
					StringBuilder logMsg = new StringBuilder(100);
					logMsg.append("The watch list of watcher ").append(this._watcher);
					logMsg.append(" is empty, closing the channel.");

					s_logger.logp(Level.FINEST, s_className, "removeUser", logMsg.toString());
				}

				if (_channel != null && _channel.isOpen()) {
					// Reason 0 marks an intentional close. channelClosed returns early on 0 and
					// does not try to recover.
					_channel.close(0, null);
				}
				// clean detaches this listener from the channel. The channel object is kept, so a
				// later createChannel reuses it and adds the listener again.
				this.clean();

				removed = true;
			}
		}

		return removed;
	}

	/**
	 * get User status from local cache
	 * @param watchedUserId
	 * @return the cached status, or null if none is known
	 */
	public STUserStatus getUserStatus(STId watchedUserId) {
		STUserStatus status = null;

		// Only the map lookup is locked. Logging happens outside the lock.
		synchronized (this) {
            WatchedUser watchedUser = _watchedUsers.get(watchedUserId);
            if (watchedUser != null) {
            	status = watchedUser.getUserStatus();
            }
		}

		if (s_logger.isLoggable(Level.FINEST))
        {
            StringBuilder logMsg = new StringBuilder("Watcher: ");
            logMsg.append(this._watcher).append(", watched user: ").append(watchedUserId);
            if (status != null) {
            	 logMsg.append(", watched user status: ").append(status.getStatusType());
            	 logMsg.append(", status description: ").append(status.getStatusDescription());
            } else {
            	 logMsg.append(", status is null");
            }
            s_logger.logp(Level.FINEST, s_className, "getUserStatus", logMsg.toString());
        }

		return status;
	}

	public void serviceAvailable(ServiceEvent event)
	{
		// 17 is the BL service type
		if (event.getServiceType() != 17)
		{
			return;
		}

		if (s_logger.isLoggable(Level.FINEST))
		{
			s_logger.logp(Level.FINEST, s_className, "serviceAvailable",
					"BL service is available, creating channel for " + _watcher);
		}

		// The listener is removed before the channel is created, so repeated availability events
		// do not create the channel again.
		_communityService.removeServiceListener(this);
		createChannel();
	}

	private synchronized void createChannel()
	{
		if (s_logger.isLoggable(Level.FINEST))
		{
			s_logger.logp(Level.FINEST, s_className, "createChannel",
					"Creating channel to the BL for " + _watcher);
		}

		// The channel is created once and reused across reopen attempts. Reopening only calls
		// open() again.
		if (_channel == null)
		{
			// Channel to the BL service, no encryption
			_channel = _channelService.createChannel(17, 17, 196613,
							EncLevel.ENC_LEVEL_NONE, null, null, _watcher);
		}

		if (!_channel.isOpen())
		{
			if (s_logger.isLoggable(Level.FINEST))
			{
				s_logger.logp(Level.FINEST, s_className, "createChannel",
						"The channel is not open");
			}

			// Registered before open(), so the open or failure callback cannot be missed.
			_channel.addChannelListener(this);
			_channel.open();
		}
	}

	public void channelOpened(ChannelEvent event)
	{
		if (s_logger.isLoggable(Level.FINEST))
		{
			s_logger.logp(Level.FINEST, s_className, "channelOpened",
					"Channel to the BL for " + _watcher + " is opened, sending pending subscribe requests");
		}

        synchronized (this) {
            // Subscribe to cached watched user when channel is opened - sync the subscribe list with server side.
            for (WatchedUser watchedUser: _watchedUsers.values()) {
				if (s_logger.isLoggable(Level.FINEST))
				{
					s_logger.logp(Level.FINEST, s_className, "channelOpened",
							"User " + _watcher.getId().getId() + " subscribe on user " +
							watchedUser.getSTId().getId());
				}
				sendMsgOnChannel(watchedUser.getSTId(), ADD_REQUEST);
            }

    		// Reset so the service can be sensed again if the channel is to be opened again.
    		_serviceRequested = false;
    		_isChannelOpened = true;
        }
	}

	public void channelMsgReceived(ChannelEvent event)
	{
        short msgType = event.getMessageType();

        if (msgType == RECEIVE_UPDATE ||    msgType == RECEIVE_SNAPSHOT)
		{
			if (s_logger.isLoggable(Level.FINEST))
			{
				s_logger.logp(Level.FINEST, s_className, "channelMsgReceived",
						"A message was received on the channel for: " + _watcher);
			}
			handleUsersStatusChanged(msgType, new NdrInputStream(event.getData()));
		}
	}

	/**
     * Handles a change of status for one or more watched users.
     * For a snapshot, the input stream starts with an integer indicating how many elements are contained,
     * followed by a status change block for each user that gets a status change.
     * For each status change block:
     * - Short   Type data that follows (USER_ID)
     * - STId    Id of the user
     * - String  (not used)
     * - Boolean Does status follow?  if so...
     * - String  inst ID
     * - Short   status type
     * - Int     The time out timestamp
     * - String  Status description
     * - String  Status title
     * @param msgType
     * @param ndrIn containing the status changes
     */
    private void handleUsersStatusChanged(short msgType, NdrInputStream ndrIn)
    {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "handleUsersStatusChanged");
        }
        // An update (RECEIVE_UPDATE) carries exactly one block with no count prefix. Only a
        // snapshot starts with a count.
        int changeCount = 1;    // number of users status that changed
        // These are declared outside the loop and reset for each block, so an offline block gets
        // type 0, timeout 0, and "".
        short userIdType = 0;
        short statusType = 0;
        int statusTimeout = 0;
        String statusDescription = "";

        try {
            // number of members contained in this message
            if (msgType == WatchList.RECEIVE_SNAPSHOT) {
                changeCount = ndrIn.readInt();
	            if (s_logger.isLoggable(Level.FINEST)) {
	                s_logger.logp(Level.FINEST, s_className, "handleUsersStatusChanged",
	                        "Changed count is " + changeCount);
	            }
            }

            while (changeCount > 0) {
            	changeCount--;
                statusType = 0;
                statusTimeout = 0;
                statusDescription = "";
                // Every block is bracketed by loadMark/skipMarks. Unread trailing fields of a
                // block are skipped, so each iteration starts at the next block.
                ndrIn.loadMark();
                userIdType = ndrIn.readShort();

                // Make sure that the user id type is of type STId
                if (userIdType != WatchList.USER_ID) {
                	ndrIn.skipMarks();
                    continue;
                }
                STId userId = new STId(ndrIn);

                ndrIn.readUTF();
                boolean isOnline = (ndrIn.readByte() != 0);
                if (isOnline) {
                    ndrIn.readUTF();    // community instance ID

                    // get the status and timeout data
                    statusType = ndrIn.readShort();
                    // Server sends the online status as 0, while the
                    // client defines it as -32768
                    if (statusType == 0) {
                        statusType = -32768;
                    }
                    statusTimeout = ndrIn.readInt();
                    statusDescription = ndrIn.readUTF();
                    ndrIn.readUTF();
                }

                // Create the new watched status and set it in the watched user wrapper.
                STUserStatus newStatus = new STUserStatus(statusType, statusTimeout, statusDescription);

                // If we get an update for a user that we no longer have in our watch list,
                // we are to just discard it.
                WatchedUser watchedUser = null;
                // The map is read under the lock because addUser and removeUser may change it
                // concurrently. Listeners are notified outside the lock.
                synchronized (this) {
                    watchedUser = _watchedUsers.get(userId);
                    if (watchedUser == null) {
		            	// An update for a user no longer watched is dropped, and the stream still
		            	// advances past its block.
		            	ndrIn.skipMarks();
                        continue;
                    }
                    watchedUser.setUserStatus(newStatus);
                }

                // Send the updated status to all listeners
                WatchListEvent event = new WatchListEvent(WatchList.this,
                        WatchListEvent.USERS_STATUS_CHANGED, _watcher);
                event.setWatchedUser(watchedUser);
                sendStatusToListeners(event);
            	ndrIn.skipMarks();
            }
        } catch (IOException e) {
            if (s_logger.isLoggable(Level.SEVERE))
            {
                s_logger.logp(Level.SEVERE, s_className, "handleUsersStatusChanged", e.getLocalizedMessage());
            }

        }

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "handleUsersStatusChanged");
        }
    }

	/**
	 * Send status to all watch list listener
	 */
	private void sendStatusToListeners(WatchListEvent event)
	{
		// This assumes the watched user has a status. Both callers set or check it before calling.
		if (s_logger.isLoggable(Level.FINEST))
		{
			WatchedUser watchedUser = event.getWatchedUser();
			STUserStatus status = watchedUser.getUserStatus();
			StringBuilder logMsg = new StringBuilder("Notifying listeners that the status of ");
			logMsg.append(watchedUser.getSTId()).append(" was changed to ");
			logMsg.append(status.getStatusType()).append(", description: ");
			logMsg.append(status.getStatusDescription()).append(", watcher: ").append(_watcher);

			s_logger.logp(Level.FINEST, s_className, "sendStatusToListeners", logMsg.toString());
		}

		// Listeners are called on the caller's thread, which may be the channel callback thread.
		for(int i = 0; i < _watchListListeners.size(); i++)
		{
			_watchListListeners.get(i).userStatusChanged(event);
		}
	}

	public void channelOpenFailed(ChannelEvent channelEvent)
	{
		int reason = channelEvent.getReason();

		if(s_logger.isLoggable(Level.FINE))
		{
			StringBuilder logMsg = new StringBuilder("Opening a channel to the BL for ");
			logMsg.append(_watcher).append(" failed due to ").append(reason);
			logMsg.append(", description: ").append(STError.getMessageString(reason));

			s_logger.logp(Level.FINE, s_className, "channelOpenFailed", logMsg.toString());
		}

		// Important that we don't go here if we were closed on purpose!
		if (reason == -2147483636)
		{
			return;
		}

		// Sense the service again, except for one reason where the resources are released
		if (reason != -2147483643)
		{
			_serviceRequested = false;
			senseService();
		}
		else
		{
			clean();
		}
	}

	private synchronized void senseService()
	{
		if (s_logger.isLoggable(Level.FINEST))
		{
			s_logger.logp(Level.FINEST, s_className, "senseService",
					"Sensing the BL service for " + _watcher);
		}

		// Guards against adding this as a service listener more than once per pending request.
		if (_serviceRequested) {
			if (s_logger.isLoggable(Level.FINEST))
			{
				s_logger.logp(Level.FINEST, s_className, "senseService",
						"The service already was sensed.");
			}
			return;
		}

		_serviceRequested = true;
		_communityService.addServiceListener(this);
		_communityService.senseService(17);
	}

	public void channelClosed(ChannelEvent channelEvent) {
		synchronized(this) {
		    int reason = channelEvent.getReason();
		    _isChannelOpened = false;

	        if(s_logger.isLoggable(Level.FINEST))
	        {
	            StringBuilder logMsg = new StringBuilder("Channel to the BL is closed, watcher: ");
	            logMsg.append(_watcher).append(", reason: ").append(reason);
	            logMsg.append(", description: ").append(STError.getMessageString(reason));

	            s_logger.logp(Level.FINEST, s_className, "channelClosed", logMsg.toString());
	        }

	        // Important that we don't go here if we were closed on purpose!
	        if(reason == 0)
	            return;

	        if(!_communityService.isLoggedIn()) {
		        if (s_logger.isLoggable(Level.FINEST)) {
		            s_logger.logp(Level.FINEST, s_className, "channelClosed",
		                    "The community service is not logged-in to " + channelEvent);
		        }
	        } else {
	            senseService();
	        }
		}
	}

	/**
	 * clean resource
	 */
	private void clean() {
		if (s_logger.isLoggable(Level.FINEST))
		{
			s_logger.logp(Level.FINEST, s_className, "clean", "Cleaning watch list resources for " + _watcher);
		}

        // The _channel reference is kept. The listener is detached, the cache cleared, and the
        // channel marked closed, as its close callback no longer arrives.
        synchronized(this) {
        	_watchedUsers.clear();
        	_isChannelOpened = false;

    		if (_channel != null) {
    			_channel.removeChannelListener(this);
    		}
        }
	}

	public boolean isServiceRequested() {
		return _serviceRequested;
	}
}
