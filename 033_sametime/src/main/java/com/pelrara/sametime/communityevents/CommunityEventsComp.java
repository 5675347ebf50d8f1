/*
 * Routes a community server's event stream to local listener objects. After the session logs in,
 * it opens a main channel to the connecting server. When a service-up message lists service 1 for
 * a server other than the main one, it also opens an extra channel to that server. Subscribe and
 * unsubscribe messages for an event id go out when the first listener of a kind arrives or the
 * last one leaves, and a channel that opens later is subscribed to every kind that already has
 * listeners. Incoming messages are decoded by event id and handed to the matching listener list.
 * Login, online, server-login and service events are also kept in history tables, so a listener
 * that joins while others exist is added asynchronously through a snapshot event that replays that
 * history to it.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelper;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommunityEventsComp extends STComp implements CommunityEventsService, ChannelListener, LoginListener {
   
    /* START CONSTANTS */
    private static final int VPK_EVENT_USER_LOGIN         = 17;
    /**
     * These ids are written into subscribe messages and read back as the first int of each
     * incoming message. Four of them (user login, server login, user up, service up) are also used
     * as SendSnapshotEvent ids, and processSTEvent uses them to pick which history to replay.
     */
    private static final int VPK_EVENT_USER_LOGOUT         = 18;
    private static final int VPK_EVENT_USER_STATUS         = 19;
    private static final int VPK_EVENT_USER_PRIVACY_MODE    = 20;
    private static final int VPK_EVENT_USER_PRIVACY_LIST    = 21;
    private static final int VPK_EVENT_USER_LOGIN_FAILED    = 22;
    private static final int VPK_EVENT_USER_UP            = 23;
    private static final int VPK_EVENT_USER_DOWN        = 24;
    private static final int VPK_EVENT_USER_DATA_CHANGE = 25;
    private static final int VPK_EVENT_SERVICE_UP        = 81;
    private static final int VPK_EVENT_SERVICE_DOWN        = 82;
    private static final int VPK_EVENT_SC_LOGIN             = 83;
    private static final int VPK_EVENT_SC_LOGOUT         = 84;
    private static final int VPK_EVENT                    = 102;
    /* END CONSTANTS */   
    CommunityService m_communityService;
    private ChannelService            m_channelService;
    /**
     * Main channel. It is null before login and after logout, and the subscribe and unsubscribe
     * helpers send nothing while it is null or not open.
     */
    private Channel                 m_channel;
    /**
     * Extra channels, which join this list only in channelOpened. With addChannels true,
     * subscriptions are copied to each of them.
     */
    private Vector                     m_addChannels                            = new Vector();
    /**
     * Every listener Vector is copy-on-write: add and remove replace the field with a modified
     * clone, so a dispatch loop already enumerating the old Vector never sees it change.
     */
    private Vector                  m_comunityEventsAvailableListeners        = new Vector();
    private Vector                  m_comunityLoginListeners                = new Vector();
    /**
     * Latest login event per user, keyed by the login id string. A logout removes the entry, and
     * the table is cleared when the last login listener leaves.
     */
    private Hashtable               m_loginEventsHistory                     = new Hashtable();
    private Vector                  m_comunityLoginFailedListeners            = new Vector();
    private Vector                  m_userStatusListeners                    = new Vector();
    private Vector                  m_userPrivacyListeners                    = new Vector();
    private Vector                  m_usersListeners                        = new Vector();
    /**
     * Online events keyed by the id string of the STId. A user-down removes the entry with the
     * same key.
     */
    private Hashtable                 m_usersEventsHistory                    = new Hashtable();    
    private Vector                    m_usersStorageListeners                = new Vector();
    private Vector                  m_loginSAListeners                        = new Vector();
    /**
     * Server-login events keyed by the instance's getId() string, not its login id.
     */
    private Hashtable                  m_loginSAEventsHistory                    = new Hashtable();
    private Vector                  m_servicesListeners                        = new Vector();
    /**
     * Latest service-up event per reporting server, keyed by that server's login id string.
     */
    private Hashtable                m_servicesEventsHistory                   = new Hashtable();
    /**
     * Set in loggedIn and read by isNewServer to tell the main server apart from servers that need
     * an extra channel.
     */
    private STServer                m_mainServer;          
    private Logger m_logger =
                            Logger.getLogger("com.pelrara.sametime.communityevents");                                           

    
    
    public CommunityEventsComp(STSession session)
    throws DuplicateObjectException {
        super("com.pelrara.sametime.communityevents.CommunityEventsComp", session);
        
        // Both handles are cast from the one component registered under this name. If it is not
        // loaded yet, both are null and componentLoaded fills them in later.
        m_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
        m_communityService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
        
        // The login listener is added here or in componentLoaded, but not in both. componentLoaded
        // adds it only while the field is still null.
        if (m_communityService != null) {
            m_communityService.addLoginListener(this);
        }
        
        session.registerComponent(getName(), this);       
    }
    
    
    protected void componentLoaded(STCompApi compApi) {
        // Each handle is taken only while it is unset. A later component load therefore cannot
        // replace it or register this object as a login listener a second time.
        if (m_channelService == null && compApi instanceof ChannelService) {
            m_channelService = (ChannelService)compApi;        
        }
        
        if (m_communityService == null && compApi instanceof CommunityService) {
            m_communityService = (CommunityService)compApi;
            m_communityService.addLoginListener(this);
        }
     
    }    
        
    
    /**
     * Snapshot events posted by the add-listener methods come back through here. The event id
     * picks which list the listener joins and which history it is replayed. Other ids of a
     * snapshot event are dropped, and any other event type is passed to STComp.
     */
    protected void processSTEvent(STEvent event) {
        if (event instanceof SendSnapshotEvent) {
            SendSnapshotEvent s_event = (SendSnapshotEvent)event;
            int id = event.getId();
            switch(id) {
            case VPK_EVENT_USER_LOGIN:
                snapshotLogin(s_event.getListner());
                break;
            case VPK_EVENT_SC_LOGIN:
                snapshotLoginSA(s_event.getListner());
                break;
            case VPK_EVENT_USER_UP:
                snapshotUsers(s_event.getListner());
                break;
            case VPK_EVENT_SERVICE_UP:
                snapshotServices(s_event.getListner());
                break;
            default:
            }
        } else {
            super.processSTEvent(event);              
        }
    }
    
    protected void start()
    {
    }
        
    protected void stop()
    {
    }
    
    public void loggedIn(LoginEvent event) {
        // m_mainServer must be set before the channel opens, because service-up messages arriving
        // on that channel are checked against it in isNewServer.
        m_mainServer = m_communityService.getLogin().getConnectingServer();
        createMainChannel();
    }
    
    public void loggedOut(LoginEvent event) {
    	// Only the references are dropped here; the channels are not closed. Listener lists and
    	// histories stay, so the next login resubscribes through checkForEarlySubscriber once the
    	// new main channel opens.
    	m_channel = null;
    	m_addChannels.removeAllElements();    	
    }    
    
   // CommunityEventsService
    public synchronized void addCommunityEventsServiceListener(CommunityEventsServiceListener listener) {
        // A listener added twice is kept twice and notified twice, because Vector allows
        // duplicates.
        Vector tempHash = (Vector)m_comunityEventsAvailableListeners.clone();
        tempHash.addElement(listener);
        m_comunityEventsAvailableListeners = tempHash;        
        
        // already running, fire the event
        if (m_channel!=null && m_channel.isOpen())
            listener.serviceAvailable(new CommunityEventsServiceEvent(this, 9) );
    }
    
    public synchronized void removeCommunityEventsServiceListener(CommunityEventsServiceListener listener) {
        Vector tempHash = (Vector)m_comunityEventsAvailableListeners.clone();
        tempHash.removeElement(listener);
        m_comunityEventsAvailableListeners = tempHash;
    }

    public synchronized void addUserLoginListener(UserLoginListener listener) {
        // The first listener is added directly and triggers the subscription; the history was
        // cleared when the last listener left, so there is nothing to replay to it. Later
        // listeners join only when processSTEvent handles the snapshot event, so they are not in
        // the list yet when this method returns.
        if (m_comunityLoginListeners.size() == 0 ) {
            Vector tempHash = (Vector)m_comunityLoginListeners.clone();
            tempHash.addElement(listener);
            m_comunityLoginListeners = tempHash;
            subscribeToEvents(VPK_EVENT_USER_LOGIN, true);
            subscribeToEvents(VPK_EVENT_USER_LOGOUT, true);
        }
        else 
            sendEvent(new SendSnapshotEvent(this, VPK_EVENT_USER_LOGIN, listener));
    }
    
    public synchronized void removeUserLoginListener(UserLoginListener listener) {
        Vector tempHash = (Vector)m_comunityLoginListeners.clone();
        tempHash.removeElement(listener);
        m_comunityLoginListeners = tempHash;
        
        // Unsubscribing and clearing history happen only when the list becomes empty.
        // removeElement drops just the first match, so a listener that was added twice is still
        // notified once.
        if (m_comunityLoginListeners.size() == 0 ) {
            unsubscribeToEvents(VPK_EVENT_USER_LOGIN, true);
            unsubscribeToEvents(VPK_EVENT_USER_LOGOUT, true);
            m_loginEventsHistory.clear();
        }        
        
    }
    
    public synchronized void addUserLoginFailedListener(UserLoginFailedListener listener) {
        Vector tempHash = (Vector)m_comunityLoginFailedListeners.clone();
        tempHash.addElement(listener);
        m_comunityLoginFailedListeners = tempHash;    
        
        // A size of 1 means this was the first listener, so the subscription is sent once per kind
        // and later adds only join the list. No history is kept for failed logins, so there is no
        // snapshot.
        if (m_comunityLoginFailedListeners.size() == 1) 
            subscribeToEvents(VPK_EVENT_USER_LOGIN_FAILED, true);
    }
    
    public synchronized void removeLoginFailedListener(UserLoginFailedListener listener) {
        Vector tempHash = (Vector)m_comunityLoginFailedListeners.clone();
        tempHash.removeElement(listener);
        m_comunityLoginFailedListeners = tempHash;
        
        // The last listener leaving ends the subscription on the main channel and on every extra
        // channel.
        if (m_comunityLoginFailedListeners.size() == 0) 
            unsubscribeToEvents(VPK_EVENT_USER_LOGIN_FAILED, true);
    }
    
    public synchronized void addUserStatusListener(UserStatusListener listener) {
        Vector tempHash = (Vector)m_userStatusListeners.clone();
        tempHash.addElement(listener);
        m_userStatusListeners = tempHash;
        
        // Same first-listener subscription as above. Status events have no history.
        if (m_userStatusListeners.size() == 1) 
            subscribeToEvents(VPK_EVENT_USER_STATUS, true);
    }    
    
    public synchronized void removeUserStatusListener(UserStatusListener listener) {
        Vector tempHash = (Vector)m_userStatusListeners.clone();
        tempHash.removeElement(listener);
        m_userStatusListeners = tempHash;
        
        if (m_userStatusListeners.size() == 0 ) 
            unsubscribeToEvents(VPK_EVENT_USER_STATUS, true);
    }    
    
    public synchronized void addUserPrivacyListener(UserPrivacyListener listener) {        
        Vector tempHash = (Vector)m_userPrivacyListeners.clone();
        tempHash.addElement(listener);
        m_userPrivacyListeners = tempHash;
        
        // Only the privacy-list event id is subscribed for this listener kind.
        if (m_userPrivacyListeners.size() == 1) 
            subscribeToEvents(VPK_EVENT_USER_PRIVACY_LIST, true);
    }    
    
    public synchronized void removeUserPrivacyListener(UserPrivacyListener listener) {        
        Vector tempHash = (Vector)m_userPrivacyListeners.clone();
        tempHash.removeElement(listener);
        m_userPrivacyListeners = tempHash;
        
        if (m_userPrivacyListeners.size() == 0 ) 
            unsubscribeToEvents(VPK_EVENT_USER_PRIVACY_LIST, true);
    }    
    
    public synchronized void addUserOnlineListener(UserOnlineListener listener) {
        // Same split as user login: the first listener is added directly and subscribes to both up
        // and down, and later ones join via a snapshot that replays the users currently online.
        if (m_usersListeners.size() == 0) {
            Vector tempHash = (Vector)m_usersListeners.clone();
            tempHash.addElement(listener);
            m_usersListeners = tempHash;
            subscribeToEvents(VPK_EVENT_USER_UP, true);
            subscribeToEvents(VPK_EVENT_USER_DOWN, true);
        }
        else 
            sendEvent( new SendSnapshotEvent(this, VPK_EVENT_USER_UP, listener));
    }
    
    public synchronized void removeUserOnlineListener(UserOnlineListener listener) {
        Vector tempHash = (Vector)m_usersListeners.clone();
        tempHash.removeElement(listener);
        m_usersListeners = tempHash;

        if (m_usersListeners.size() == 0 ) {
            unsubscribeToEvents(VPK_EVENT_USER_UP, true);
            unsubscribeToEvents(VPK_EVENT_USER_DOWN, true);
            // The online history is cleared together with the subscription. A new first listener
            // therefore starts from an empty table and learns only about later user-up messages.
            m_usersEventsHistory.clear();
        }        
    }
    
        
    public synchronized void addUserStorageListener(UserStorageListener listener) {
        Vector tempHash = (Vector)m_usersStorageListeners.clone();
        tempHash.addElement(listener);
        m_usersStorageListeners = tempHash;
        
        // First storage listener subscribes. Data-change events are not stored, so nothing is
        // replayed.
        if (m_usersStorageListeners.size() == 1) 
            subscribeToEvents(VPK_EVENT_USER_DATA_CHANGE, true);
    }
    
    public synchronized void removeUserStorageListener(UserStorageListener listener) {
        Vector tempHash = (Vector)m_usersStorageListeners.clone();
        tempHash.removeElement(listener);
        m_usersStorageListeners = tempHash;
        
        if (m_usersStorageListeners.size() == 0 ) 
            unsubscribeToEvents(VPK_EVENT_USER_DATA_CHANGE, true);
    }    
    
    public synchronized void addSALoginListener(SALoginListener listener) {
        // Same pattern as user login. Here the subscription goes to the main channel and to every
        // extra channel already open.
        if (m_loginSAListeners.size() == 0 ) {
            Vector tempHash = (Vector)m_loginSAListeners.clone();
            tempHash.addElement(listener);
            m_loginSAListeners = tempHash;            
            subscribeToEvents(VPK_EVENT_SC_LOGIN, true);
            subscribeToEvents(VPK_EVENT_SC_LOGOUT, true);
        }
        else
            sendEvent( new SendSnapshotEvent(this, VPK_EVENT_SC_LOGIN, listener));
    }
    
    public synchronized void removeSALoginListener(SALoginListener listener) {
        Vector tempHash = (Vector)m_loginSAListeners.clone();
        tempHash.removeElement(listener);
        m_loginSAListeners = tempHash;
        
        if (m_loginSAListeners.size() == 0 ) {
            unsubscribeToEvents(VPK_EVENT_SC_LOGIN, true);
            unsubscribeToEvents(VPK_EVENT_SC_LOGOUT, true);
            // Clearing here means a server login seen before the next first listener arrived is
            // not replayed to it.
            m_loginSAEventsHistory.clear();
        }
    }        
    
    /**
     * Follows the same snapshot pattern. Service events are subscribed on the main channel only,
     * so addChannels is false. The main channel subscribes to service-up events when it opens, so
     * services may be known before the first listener comes: it gets the snapshot too.
     */
    public synchronized void addServiceAvailableListener(ServiceAvailableListener listener) {
        // Whether to subscribe is decided by the list size at call time. The listener itself joins
        // only when the snapshot event is processed.
        if (m_servicesListeners.size() == 0)    {
            subscribeToEvents(VPK_EVENT_SERVICE_DOWN, false);
            subscribeToEvents(VPK_EVENT_SERVICE_UP, false);
        }
        // Every listener, the first one included, is added through this snapshot, which replays
        // the most recent service-up event recorded for each server.
        sendEvent(new SendSnapshotEvent(this, VPK_EVENT_SERVICE_UP, listener));
    }
    
    public synchronized void removeServiceAvailableListener(ServiceAvailableListener listener) {
        Vector tempHash = (Vector)m_servicesListeners.clone();
        tempHash.removeElement(listener);
        m_servicesListeners = tempHash;
        if (m_servicesListeners.size() == 0)    {
            unsubscribeToEvents(VPK_EVENT_SERVICE_DOWN, false);
            unsubscribeToEvents(VPK_EVENT_SERVICE_UP, false);
            // Dropping the service history does not close the extra channels those events created.
            m_servicesEventsHistory.clear();
        }
    }        

	/**
	 * Sends nothing while there is no open main channel. In that case the kind is subscribed later
	 * by checkForEarlySubscriber, which works from listener counts, when a channel opens. The
	 * payload is message type 100 carrying a count of 1 followed by one event id; with addChannels
	 * true the same bytes also go to each extra channel.
	 */
	private void subscribeToEvents(int eventId, boolean addChannels) {
		if (m_channel == null)
			return;
		if (!m_channel.isOpen()) // wait for open
			return;

		NdrOutputStream data = new NdrOutputStream();
		try {
			// send subscribe
			data.writeInt(1); // count
			data.writeInt(eventId);

			m_channel.sendMsg((short) 100, data.toByteArray(), false);

			if (addChannels)
				for (int i = 0; i < m_addChannels.size(); i++)
					((Channel) m_addChannels.elementAt(i)).sendMsg(
						(short) 100, data.toByteArray(), false);

		} catch (IOException e) {
			// The failure is logged at FINER and printed only. The caller is not told, and the
			// request is not retried.
			String logmsg =
				"CommunityEventsComp::subscribeToEvents failed -"
					+ e.getMessage();
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(
					Level.FINER,
					getClass().getName(),
					"subscribeToEvents",
					logmsg);
			e.printStackTrace();
		}
	}

	/**
	 * Per-channel form used by checkForEarlySubscriber when one particular channel has just
	 * opened. It sends the same payload without copying it to other channels.
	 */
	private void subscribeToEvents(int eventId, Channel channel) {

		if (channel == null)
			return;
		if (!channel.isOpen()) // wait for open
			return;

		NdrOutputStream data = new NdrOutputStream();
		try {
			// send subscribe
			data.writeInt(1); // count
			data.writeInt(eventId);

			channel.sendMsg((short) 100, data.toByteArray(), false);

		} catch (IOException e) {
			String logmsg =
				"CommunityEventsComp::subscribeToEvents failed -"
					+ e.getMessage();
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(
					Level.FINER,
					getClass().getName(),
					"subscribeToEvents",
					logmsg);
			e.printStackTrace();
		}

	}

    
    /**
     * Mirror of subscribeToEvents using message type 101. With the main channel absent or closed
     * nothing is sent; a channel that opens later is only subscribed to kinds that still have
     * listeners.
     */
    private void unsubscribeToEvents(int eventId, boolean alsoAddChannels) {
        if (m_channel == null)
            return;
        if (! m_channel.isOpen())    { // wait for open
            return;
        }
        NdrOutputStream data = new NdrOutputStream();
        try {
            // send unsubscribe
            data.writeInt(1); // count
            data.writeInt(eventId);
            m_channel.sendMsg((short)101, data.toByteArray(), false);  
            
            if (alsoAddChannels)
                for (int i=0 ; i < m_addChannels.size() ; i++)
                    ((Channel)m_addChannels.elementAt(i)).sendMsg((short)101, data.toByteArray(), false);
            
        }  catch (IOException e) {
            String logmsg = "CommunityEventsComp::subscribeToEvents failed -" + e.getMessage();
            if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "unsubscribeToEvents", logmsg);            
            e.printStackTrace();
        } 
    }
               
    private void createMainChannel() {
        // The listener is attached before open, so the outcome of opening this channel reaches
        // channelOpened or channelOpenFailed.
        m_channel = m_channelService.createChannel(1, 3, 0, EncLevel.ENC_LEVEL_NONE, null, null);
        m_channel.addChannelListener(this);
        m_channel.open();        
    }

    private void createChannel(STId loginId) {
        // Same settings as the main channel, but aimed at the server whose login id arrived in a
        // service-up message. The channel joins m_addChannels only after channelOpened fires for
        // it.
        Channel channel = m_channelService.createChannel(1, 3, 0, EncLevel.ENC_LEVEL_NONE, null, loginId);
        channel.addChannelListener(this);
        channel.open();        
    }
    
    public void channelOpened(ChannelEvent event) {
        Channel channel = event.getChannel();
        // Service-up is subscribed on the main channel whether or not any service listener exists,
        // so processServiceUpEvent can still discover other servers. Availability listeners are
        // told only after that request is sent.
        if (channel.equals(m_channel)) {
            subscribeToEvents(VPK_EVENT_SERVICE_UP, false);
            broadcastServiceAvailable(true);
        }  else {
            // Any channel other than the main one was opened by createChannel.
            m_addChannels.addElement(channel);
        }
        // Runs for both kinds of channel and subscribes each kind that already has listeners. For
        // the main channel with service listeners present, the service-up request is sent a second
        // time.
        checkForEarlySubscriber(channel);        
    }

    public void channelOpenFailed(ChannelEvent event) {
    	// A failed extra channel is not reported to anyone; it simply never joins m_addChannels.
    	if (event.getChannel().equals(m_channel))
    	    broadcastServiceAvailable(false);    	
    }

    public void channelClosed(ChannelEvent event) {
        Channel channel = event.getChannel();         
        // The main reference stays set after a close. Its isOpen then returns false, so later
        // subscribe calls send nothing.
        if (channel.equals(m_channel)) {
            broadcastServiceAvailable(false);
        } 
        // The listener is detached on every close. removeElement does nothing for the main
        // channel, since it is never in m_addChannels.
        channel.removeChannelListener(this);
        m_addChannels.removeElement(channel);    
    }
    
    private void broadcastServiceAvailable(boolean up) {
        // Code 9 means up and 16 means down. addCommunityEventsServiceListener uses the same 9 for
        // its immediate notice.
        int event_type = up? 9 : 16;
        CommunityEventsServiceEvent event = new CommunityEventsServiceEvent(this, event_type);

        Enumeration enum1 = m_comunityEventsAvailableListeners.elements();
        while (enum1.hasMoreElements()) {
            CommunityEventsServiceListener listener = (CommunityEventsServiceListener)enum1.nextElement();
            if (up)
                listener.serviceAvailable(event);
            else
                listener.serviceUnavailable(event);               
        }
    }
    
    private void checkForEarlySubscriber(Channel channel)  {
        // The kinds with no snapshot add a listener before subscribing, and the snapshot kinds add
        // their first listener directly. A listener registered before any channel opened is
        // therefore counted here.
        if (m_comunityLoginListeners.size() != 0 ) {
            subscribeToEvents(VPK_EVENT_USER_LOGIN, channel);
            subscribeToEvents(VPK_EVENT_USER_LOGOUT, channel);
        }       
        if (m_comunityLoginFailedListeners.size() != 0) 
            subscribeToEvents(VPK_EVENT_USER_LOGIN_FAILED, channel);
        if (m_userStatusListeners.size() != 0) 
            subscribeToEvents(VPK_EVENT_USER_STATUS, channel);        
        if (m_userPrivacyListeners.size() != 0) 
            subscribeToEvents(VPK_EVENT_USER_PRIVACY_LIST, channel);

        if (m_usersListeners.size() != 0 ) {
        	subscribeToEvents(VPK_EVENT_USER_UP, channel);
            subscribeToEvents(VPK_EVENT_USER_DOWN, channel);
        }
        if (m_usersStorageListeners.size() != 0) 
            subscribeToEvents(VPK_EVENT_USER_DATA_CHANGE, channel);        


        // Server-login and service events are subscribed only when the opening channel is the main
        // one.
        if (m_loginSAListeners.size() != 0 ) {
            if (channel.equals(m_channel)) {            	
            	subscribeToEvents(VPK_EVENT_SC_LOGIN, channel);
                subscribeToEvents(VPK_EVENT_SC_LOGOUT, channel);
                
            }
        }
        if (m_servicesListeners.size() != 0 ) {        	
            if (channel.equals(m_channel))  {
            	subscribeToEvents(VPK_EVENT_SERVICE_DOWN, channel);
                subscribeToEvents(VPK_EVENT_SERVICE_UP, channel);
                
            }
        }        
        
    }
    
    /**
     * Every message starts with two ints: the event id, which picks the decoder, and a second int
     * that is read and discarded. Ids with no decoder are ignored. Each decoder reads the rest of
     * the stream in its own layout and catches its own IOException.
     */
    public void channelMsgReceived(ChannelEvent event) {
        Channel           channel    = event.getChannel();
        byte[]            data = event.getData();
        NdrInputStream    in = new NdrInputStream(data);
        int               number = 0;
        try {
            number = in.readInt();
            in.readInt();      
            switch(number) {
                case VPK_EVENT_USER_LOGIN:
                    processUserLoginEvent(in, channel);
                    break;
                case VPK_EVENT_USER_LOGOUT:
                    processUserLogoutEvent(in, channel);
                    break;
                case VPK_EVENT_USER_LOGIN_FAILED:
                    processUserLoginFailedEvent(in, channel);
                    break;
                case VPK_EVENT_USER_STATUS:
                    processUserStatusEvent(in, channel);
                    break;
                case VPK_EVENT_USER_PRIVACY_LIST:
                    processUserPrivacyListEvent(in, channel);
                    break;
                case VPK_EVENT_USER_UP:
                    processUserUpEvent(in, channel);
                    break;
                case VPK_EVENT_USER_DOWN:
                	processUserDownEvent(in, channel);
                    break;
                case VPK_EVENT_USER_DATA_CHANGE:
                    processUserDataChangedEvent(in, channel);                
                    break;
                case VPK_EVENT_SC_LOGIN:
                    processSALoginEvent(in);
                    break;
                case VPK_EVENT_SC_LOGOUT:
                    processLogoutSAEvent(in);
                    break;
                case VPK_EVENT_SERVICE_UP:
                    processServiceUpEvent(in);
                    break;
                case VPK_EVENT_SERVICE_DOWN:
                    processServiceDownEvent(in);
                    break;             
            } // switch
        }  catch (IOException e) {
            	e.printStackTrace();
        } 
    }
    
    /**
     * Layout: one serialized user instance. The channel's remote info is attached so listeners can
     * tell which server reported the login.
     */
    private void processUserLoginEvent(NdrInputStream in, Channel channel) {
        try {
            STUserInstance userInstance = new STUserInstance(in);
            STUserInstance remoteUserInstance = channel.getRemoteInfo();
            UserLoginEvent event = new UserLoginEvent(this, VPK_EVENT_USER_LOGIN, userInstance, remoteUserInstance);
            Enumeration enum1 = m_comunityLoginListeners.elements();
            while (enum1.hasMoreElements()) {
                UserLoginListener listener = (UserLoginListener)enum1.nextElement();                
                listener.userLoggedIn(event);
            }
            // History is stored only after every listener has run, replacing any earlier login for
            // the same id. A RuntimeException thrown by a listener escapes channelMsgReceived and
            // skips this put.
            m_loginEventsHistory.put(userInstance.getLoginId().toString(), event);
        }  catch (IOException e) {
                e.printStackTrace();
        }
    }
    
    private void processUserLogoutEvent(NdrInputStream in, Channel channel) {
        try {
            STUserInstance userInstance = new STUserInstance(in);
            STUserInstance remoteUserInstance = channel.getRemoteInfo();
            UserLoginEvent event = new UserLoginEvent(this, VPK_EVENT_USER_LOGIN, userInstance, remoteUserInstance);
            Enumeration enum1 = m_comunityLoginListeners.elements();
            while (enum1.hasMoreElements()) {
                UserLoginListener listener = (UserLoginListener)enum1.nextElement();                
                listener.userLoggedOut(event);
            }
            // Removing the entry keeps later snapshots from replaying a user who has logged out.
            m_loginEventsHistory.remove(userInstance.getLoginId().toString());
            
        }  catch (IOException e) {
                e.printStackTrace();
        }
    }
    
    private void processUserLoginFailedEvent(NdrInputStream in, Channel channel) {
        try {
            // Layout: UTF id, short status, address, int, then an optional UTF string. Nothing is
            // stored, so new listeners never see past failures.
            String id = in.readUTF();
            short status = in.readShort();
            InetAddress address = in.readInetAddress();
            int data1 = in.readInt();
            String data2 = "";
         
            // The optional string is read only when bytes remain in this message's buffer. With 0
            // bytes left, data2 stays the empty string.
            if (in.available() != 0)    //this data2 is optional
                data2 = in.readUTF();
            STUserInstance remoteUserInstance = channel.getRemoteInfo();
            UserLoginFailedEvent event = new UserLoginFailedEvent(this, VPK_EVENT_USER_LOGIN_FAILED, id, status, address, data1, data2, remoteUserInstance);
            Enumeration enum1 = m_comunityLoginFailedListeners.elements();
            while (enum1.hasMoreElements()) {
                UserLoginFailedListener listener = (UserLoginFailedListener)enum1.nextElement();                
                listener.userLoginFailed(event);
            }
        }  catch (IOException e) {
                e.printStackTrace();
        }
    }
    
    private void processUserStatusEvent(NdrInputStream in, Channel channel) {
        try {
            // In this layout the status comes before the id. The user is rebuilt from the id
            // alone, with two empty strings for the other constructor arguments.
            STUserStatus status = new STUserStatus(in);
            STId                id = new STId(in);
            STUser                user = new STUser(id, "", "");
            STUserInstance remoteUserInstance = channel.getRemoteInfo();
            
            UserStatusEvent event = new UserStatusEvent(this, VPK_EVENT_USER_STATUS, user, status, remoteUserInstance);
            Enumeration enum1 = m_userStatusListeners.elements();
            while (enum1.hasMoreElements()) {
                UserStatusListener listener = (UserStatusListener)enum1.nextElement();                
                listener.userStatusChanged(event);
            }
        }  catch (IOException e) {
                e.printStackTrace();
        }
    }    
    
    private void processUserPrivacyListEvent(NdrInputStream in, Channel channel) {
        try {
            STPrivacyList stPrivacyList = null;
            
            
            // The list format is chosen by the session-wide group-privacy flag. The STId is read
            // right after it, so the list must be read in the same format the server wrote.
            if (STSessionHelper.getInstance().isGroupPrivacySupported()) {
                stPrivacyList = STPrivacyList.loadNewList(in);
            }
            else {
                stPrivacyList = new STPrivacyList(in);
            }
            STId                id = new STId(in);
            STUser                user = new STUser(id, "", "");

            STUserInstance remoteUserInstance = channel.getRemoteInfo();
            UserPrivacyEvent event = new UserPrivacyEvent(this, VPK_EVENT_USER_PRIVACY_LIST, user, stPrivacyList, remoteUserInstance);
            Enumeration enum1 = m_userPrivacyListeners.elements();
            while (enum1.hasMoreElements()) {
                UserPrivacyListener listener = (UserPrivacyListener)enum1.nextElement();                
                listener.userPrivacyListChanged(event);
            }
        }  catch (IOException e) {
                e.printStackTrace();
        }
    }        
    
    private void processUserUpEvent(NdrInputStream in, Channel channel) {
        try {
            // Remote info is taken before decoding, but decoding failures still stop the dispatch.
            STUserInstance remoteUserInstance = channel.getRemoteInfo();

            // Layout: UTF id plus an optional UTF community, which becomes the empty string when
            // no bytes remain.
            String id = in.readUTF();
            String community = "";
            
            if (in.available() != 0) //community include is optional
                community = in.readUTF();
            STId stId = new STId(id, community);

            UserOnlineEvent event = new UserOnlineEvent(this, VPK_EVENT_USER_UP, stId, remoteUserInstance);
            Enumeration enum1 = m_usersListeners.elements();
            while (enum1.hasMoreElements()) {
                UserOnlineListener listener = (UserOnlineListener)enum1.nextElement();                
                listener.userOnline(event);
            }
            // The key is stId.getId() as a string, and processUserDownEvent removes the same key.
            // Repeated user-up messages for that id replace the stored event.
            m_usersEventsHistory.put(stId.getId().toString(), event);
            
        }  catch (IOException e) {
                e.printStackTrace();
        }
    }
        
    private void processUserDownEvent(NdrInputStream in, Channel channel) {
        try {
            String id = in.readUTF();
            String community = "";
            
            if (in.available() != 0) //community include is optional
                community = in.readUTF();
            STId stId = new STId(id, community);
            
            STUserInstance remoteUserInstance = channel.getRemoteInfo();            
            // The event carries the user-down id, and listeners get it through userOffline.
            UserOnlineEvent event = new UserOnlineEvent(this, VPK_EVENT_USER_DOWN, stId, remoteUserInstance);
            Enumeration enum1 = m_usersListeners.elements();
            while (enum1.hasMoreElements()) {
                UserOnlineListener listener = (UserOnlineListener)enum1.nextElement();                
                listener.userOffline(event);
            }                        
            m_usersEventsHistory.remove(stId.getId().toString());
        }  catch (IOException e) {
                e.printStackTrace();
        }        
    }
    
    private void processUserDataChangedEvent(NdrInputStream in, Channel channel) {
        try {
            // Same id-plus-optional-community layout as the user up and down messages. Storage
            // changes are not stored for replay.
            String id = in.readUTF();
            String community = "";
            
            if (in.available() != 0) //community include is optional
                community = in.readUTF();
            STId stId = new STId(id, community);    
            
            STUserInstance remoteUserInstance = channel.getRemoteInfo();
            UserStorageEvent event = new UserStorageEvent(this, VPK_EVENT_USER_DATA_CHANGE, stId, remoteUserInstance);
            Enumeration enum1 = m_usersStorageListeners.elements();
            while (enum1.hasMoreElements()) {
                UserStorageListener listener = (UserStorageListener)enum1.nextElement();                
                listener.userStorageChanged(event);
            }
        }  catch (IOException e) {
                e.printStackTrace();
        }
    }   
    
    private void processSALoginEvent(NdrInputStream in) {
        try {
            // Layout: user instance, UTF name, int port. Unlike the user events, no channel remote
            // info is attached.
            STUserInstance userInstance = new STUserInstance(in);
            String name = in.readUTF();
            int port = in.readInt();
            
            SALoginEvent event = new SALoginEvent(this, VPK_EVENT_SC_LOGIN, userInstance, name, port);
            Enumeration enum1 = m_loginSAListeners.elements();
            while (enum1.hasMoreElements()) {
                SALoginListener listener = (SALoginListener)enum1.nextElement();                
                listener.saLoggedIn(event);
            }
            // Keyed by getId() of the instance, whereas user login history uses getLoginId().
            m_loginSAEventsHistory.put(userInstance.getId().toString(), event);
        }  catch (IOException e) {
                e.printStackTrace();
        }        
    }    
    
    private void processLogoutSAEvent(NdrInputStream in) {
        try {
            STUserInstance userInstance = new STUserInstance(in);
            String name = in.readUTF();
            int port = in.readInt();
            
            // Same layout as server login, and listeners receive it through saLoggedOut.
            SALoginEvent event = new SALoginEvent(this, VPK_EVENT_SC_LOGOUT, userInstance, name, port);
            Enumeration enum1 = m_loginSAListeners.elements();
            while (enum1.hasMoreElements()) {
                SALoginListener listener = (SALoginListener)enum1.nextElement();                
                listener.saLoggedOut(event);
            }
            m_loginSAEventsHistory.remove(userInstance.getId().toString());
        }  catch (IOException e) {
                e.printStackTrace();
        }        
    }    
    
    /**
     * Each element is read as one int and counted as four bytes, so the claimed length cannot
     * exceed the bytes left. For example, with 12 bytes remaining after the length, at most 3 is
     * allowed; a length of 5 or -1 throws IOException before any array is allocated.
     */
    private static int readArrayLength(NdrInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > in.available() / 4)
            throw new IOException("Invalid array length: " + len);
        return len;
    }

    private void processServiceUpEvent(NdrInputStream in) {
        try {
            // Layout: int count, that many int service ids, then the reporting server's user
            // instance.
            int arr_len = readArrayLength(in);
            int[] savices_ids = new int[arr_len];
            boolean includ_main_service = false;
            int id;
            for (int i = 0; i < arr_len; i++) {
                id = in.readInt();
                savices_ids[i]=id;
                // service id 1 is the main service
                if (id == 1) 
                    includ_main_service = true;                
            }
            STUserInstance remoteUserInstance = new STUserInstance(in);        
            
            // An extra channel is opened only when the list contains 1 and the reporter is not the
            // main server. For example, ids {1, 5} from another server open a channel to it, while
            // ids {5} from any server, or any ids from the main server, do not.
            if (includ_main_service && isNewServer(remoteUserInstance)) {
                createChannel(remoteUserInstance.getLoginId());
            }
            ServiceAvailableEvent event = new ServiceAvailableEvent(this, VPK_EVENT_SERVICE_UP, remoteUserInstance, savices_ids);
            Enumeration enum1 = m_servicesListeners.elements();
            while (enum1.hasMoreElements()) {
                ServiceAvailableListener listener = (ServiceAvailableListener)enum1.nextElement();                
                listener.servicesAvailable(event);
            }
            // Keyed by the server's login id, so a newer service-up from the same server replaces
            // the older one in snapshots.
            m_servicesEventsHistory.put(remoteUserInstance.getLoginId().toString(), event);
        } catch (IOException e) {
                e.printStackTrace();            
        }
    }

    private boolean isNewServer(STUserInstance remoteUserInstance) {        
        // Relies on loggedIn having set m_mainServer, which happens before the main channel is
        // created.
        return !remoteUserInstance.getLoginId().equals(m_mainServer.getId());
    }
    
    private void processServiceDownEvent(NdrInputStream in) {
        try {
            // Same layout as service-up. A down message never opens or closes a channel.
            int arr_len = readArrayLength(in);
            int[] savices_ids = new int[arr_len];
            for (int i = 0; i < arr_len; i++) {
                savices_ids[i]=in.readInt();
            }
            STUserInstance remoteUserInstance = new STUserInstance(in); 
           
            ServiceAvailableEvent event = new ServiceAvailableEvent(this, VPK_EVENT_SERVICE_DOWN, remoteUserInstance, savices_ids);
            Enumeration enum1 = m_servicesListeners.elements();
            while (enum1.hasMoreElements()) {
                ServiceAvailableListener listener = (ServiceAvailableListener)enum1.nextElement();                
                listener.servicesUnavailable(event);
            }
            // The whole entry for that server is removed, even when only some of its services were
            // listed as down.
            m_servicesEventsHistory.remove(remoteUserInstance.getLoginId().toString());
        } catch (IOException e) {
                e.printStackTrace();            
        }
    }    

        
    /**
     * Runs when processSTEvent handles the snapshot event. The listener joins the list first and
     * is then replayed each stored login as userLoggedIn, in Hashtable enumeration order, which is
     * unspecified.
     */
    private void snapshotLogin(Object obj) {
        UserLoginListener listener = (UserLoginListener)obj;
        //add to listeners
        Vector tempHash = (Vector)m_comunityLoginListeners.clone();
        tempHash.addElement(listener);
        m_comunityLoginListeners = tempHash;
        //snapshot
        Enumeration enum1 = m_loginEventsHistory.elements();
        while (enum1.hasMoreElements()) {
            UserLoginEvent event = (UserLoginEvent)enum1.nextElement();                
            listener.userLoggedIn(event);
        }
    }   
    
    /**
     * Joins the online list, then replays each stored user-up event through userOnline.
     */
    private void snapshotUsers(Object obj) {
        UserOnlineListener listener = (UserOnlineListener)obj;
        //add to listeners
        Vector tempHash = (Vector)m_usersListeners.clone();
        tempHash.addElement(listener);
        m_usersListeners = tempHash;
        //snapshot
        Enumeration enum1 = m_usersEventsHistory.elements();
        while (enum1.hasMoreElements()) {
            UserOnlineEvent event = (UserOnlineEvent)enum1.nextElement();                
            listener.userOnline(event);
        }    	
    }
    
    /**
     * Joins the server-login list and replays each stored server login through saLoggedIn.
     */
    private void snapshotLoginSA(Object obj) {
        SALoginListener listener = (SALoginListener)obj;
        Vector tempHash = (Vector)m_loginSAListeners.clone();
        tempHash.addElement(listener);
        m_loginSAListeners = tempHash;
        
        Enumeration enum1 = m_loginSAEventsHistory.elements();        
        while (enum1.hasMoreElements()) {
            SALoginEvent event = (SALoginEvent)enum1.nextElement();                
            listener.saLoggedIn(event);
        }        
    }
    
    /**
     * Joins the service list and replays the stored service-up event of each server through
     * servicesAvailable, so the listener learns about services announced before it was added.
     */
    private void snapshotServices(Object obj) {
        ServiceAvailableListener listener = (ServiceAvailableListener)obj;
        Vector tempHash = (Vector)m_servicesListeners.clone();
        tempHash.addElement(listener);
        m_servicesListeners = tempHash;
        
        Enumeration enum1 = m_servicesEventsHistory.elements();
        while (enum1.hasMoreElements()) {
            ServiceAvailableEvent event = (ServiceAvailableEvent)enum1.nextElement();                
            listener.servicesAvailable(event);
        }                
    }
    
} // CommunityEventsComp
