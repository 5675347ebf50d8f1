/*
 * Answers every presence, session and IM request locally instead of dispatching it: each request
 * method gives the event a status of 0 from eventLog, and every status callback only writes a
 * FINEST trace. Subscribe, fetch and start-session requests first fill in the originator and
 * destination community names by looking up the domain part of each user address in
 * ConfigurationManager. The singleton is built eagerly in a static field, and the private
 * constructor marks all plugins as up.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.event.Event;
import com.ibm.collaboration.realtime.gateway.event.EventStatus;
import com.ibm.collaboration.realtime.gateway.event.ImEvent;
import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;
import com.ibm.collaboration.realtime.gateway.event.SessionEvent;
import com.ibm.collaboration.realtime.gateway.event.SessionEventStatus;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.EventStatusImpl;
import com.ibm.rtc.gateway.events.SessionEventStatusImpl;
import com.ibm.rtc.gateway.plugin.PluginsManager;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plugins manager stand-in that accepts every event with a zero status
 * and ignores all status callbacks.
 */
public class FakedPluginsManager extends PluginsManager {
    
    private static Logger s_logger = Logger.getLogger(FakedPluginsManager.class.getName());
    
    private static FakedPluginsManager _instance = new FakedPluginsManager();
    
    private FakedPluginsManager() {
        setAreAllPluginsUp( true );
    }
    
    /**
     * The return type is the base PluginsManager, so callers can use this object wherever that
     * type is expected.
     */
    public static PluginsManager getInstance() {
        return _instance;
    }

    /**
     * Supplies the result code for every request method below; it is a constant 0, so every event
     * reports the same result.
     */
    private int eventLog() {
        return 0;
    }
    
    public void subscribe(PresenceEvent event) {
        locateUserDestination( event );
        int nResult = eventLog();
        // The status carries the event's own session and request IDs, the result code and an empty
        // message.
        event.setEventStatus(new EventStatusImpl( event.getSessionID(), event.getRequestID(), nResult, ""));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#fetch(com.ibm.collaboration.realtime.gateway.event.PresenceEvent)
     */
    @Override
    public void fetch(PresenceEvent event) {
        locateUserDestination( event );
        int nResult = eventLog();
        event.setEventStatus(new EventStatusImpl( event.getSessionID(), event.getRequestID(), nResult, ""));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#unsubscribe(com.ibm.collaboration.realtime.gateway.event.PresenceEvent)
     */
    @Override
    public void unsubscribe(PresenceEvent event) {
        // Unlike subscribe and fetch, unsubscribe and notify skip the community lookup, so their
        // events keep whatever community names they already carry.
        int nResult = eventLog();
        event.setEventStatus(new EventStatusImpl( event.getSessionID(), event.getRequestID(), nResult, ""));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#notify(com.ibm.collaboration.realtime.gateway.event.PresenceEvent)
     */
    @Override
    public void notify(PresenceEvent event) {
        int nResult = eventLog();
        event.setEventStatus(new EventStatusImpl( event.getSessionID(), event.getRequestID(), nResult, ""));
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#startSession(com.ibm.collaboration.realtime.gateway.event.SessionEvent)
     */
    @Override
    public void startSession(SessionEvent event) {
        locateUserDestination( event );
        int nResult = eventLog();
        // Session starts get a SessionEventStatusImpl, which additionally records the event type
        // and the originating user.
        event.setEventStatus(new SessionEventStatusImpl( event.getSessionID(), event.getRequestID(), nResult, "", event.getEventType(), event.getOriginatorUser()));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#instantMessage(com.ibm.collaboration.realtime.gateway.event.ImEvent)
     */
    @Override
    public void instantMessage(ImEvent event) {
        int nResult = eventLog();
        // IM and end-session events take the bare result code through setStatus rather than a
        // status object.
        event.setStatus( nResult );
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#endSession(com.ibm.collaboration.realtime.gateway.event.SessionEvent)
     */
    @Override
    public void endSession(SessionEvent event) {
        int status = eventLog();
        event.setStatus( status );
    }
    
    private void locateUserDestination( Event ev ) {
        // The cast requires the event to be an EventImpl; any other Event implementation fails
        // here with ClassCastException before anything is set.
        EventImpl event = (EventImpl) ev;
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        // The lookup result is dereferenced without a null check, so each user's domain must map
        // to a configured community; a user with no domain passes null to the lookup.
        Community c = configMgr.getCommunityByDomain( getDomain( event.getOriginatorUser() ) );
        event.setOriginatorCommunityName( c.getName() );
        Community c2 = configMgr.getCommunityByDomain( getDomain( event.getDestinationUser() ) );
        event.setDestinationCommunityName( c2.getName() );
        // The message is only assembled when FINE is enabled, so ordinary requests do no string
        // building here.
        if ( s_logger.isLoggable(Level.FINE)) {
            StringBuffer msg = new StringBuffer( "FakedPluginsManager#locateUserDestination from:" );
            msg.append( event.getOriginatorUser() ).append( ':' );
            // Appends the Community objects themselves, so their toString output appears in the
            // log rather than just the names.
            msg.append( c ).append( "-->" );
            msg.append( event.getDestinationUser() ).append( ':' );
            msg.append( c2 );
            s_logger.log( Level.FINE, msg.toString() );
        }
    }
    
    // Returns the part after the first '@', or null if there is none
    private String getDomain( String user ) {
        // StringTokenizer skips empty tokens, so "u@d1@d2" gives "d1", "u@@d" gives "d", and "@d"
        // has the single token "d", which is discarded as the user part, giving null; a null user
        // throws NullPointerException here.
        StringTokenizer st = new StringTokenizer( user, "@" );
        String domain = null;
        if ( st.hasMoreElements() ) {
            st.nextToken();
        }
        if ( st.hasMoreElements() ) {
            domain = st.nextToken();
        }
        return domain;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#onEndSession(com.ibm.collaboration.realtime.gateway.event.SessionEventStatus)
     */
    @Override
    public void onEndSession(SessionEventStatus status) {
        // Each status callback below does nothing beyond this trace line.
        if ( s_logger.isLoggable(Level.FINEST)) {
            s_logger.log( Level.FINEST, "FakedPluginsManager ignored onEndSession" );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#onFetch(com.ibm.collaboration.realtime.gateway.event.EventStatus)
     */
    @Override
    public void onFetch(EventStatus status) {
        if ( s_logger.isLoggable(Level.FINEST)) {
            s_logger.log( Level.FINEST, "FakedPluginsManager ignored onFetch" );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#onInstantMessage(com.ibm.collaboration.realtime.gateway.event.SessionEventStatus)
     */
    @Override
    public void onInstantMessage(SessionEventStatus status) {
        if ( s_logger.isLoggable(Level.FINEST)) {
            s_logger.log( Level.FINEST, "FakedPluginsManager ignored onInstantMessage" );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#onNotify(com.ibm.collaboration.realtime.gateway.event.EventStatus)
     */
    @Override
    public void onNotify(EventStatus status) {
        if ( s_logger.isLoggable(Level.FINEST)) {
            s_logger.log( Level.FINEST, "FakedPluginsManager ignored onNotify" );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#onStartSession(com.ibm.collaboration.realtime.gateway.event.SessionEventStatus)
     */
    @Override
    public void onStartSession(SessionEventStatus status) {
        if ( s_logger.isLoggable(Level.FINEST)) {
            s_logger.log( Level.FINEST, "FakedPluginsManager ignored onStartSession" );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#onSubscribe(com.ibm.collaboration.realtime.gateway.event.EventStatus)
     */
    @Override
    public void onSubscribe(EventStatus status) {
        if ( s_logger.isLoggable(Level.FINEST)) {
            s_logger.log( Level.FINEST, "FakedPluginsManager ignored onSubscribe" );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rtc.gateway.plugin.PluginsManager#onUnsubscribe(com.ibm.collaboration.realtime.gateway.event.EventStatus)
     */
    @Override
    public void onUnsubscribe(EventStatus status) {
        if ( s_logger.isLoggable(Level.FINEST)) {
            s_logger.log( Level.FINEST, "FakedPluginsManager ignored onUnsubscribe" );
        }
    }

}
