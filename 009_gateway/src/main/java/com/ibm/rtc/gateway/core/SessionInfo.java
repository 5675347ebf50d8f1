package com.ibm.rtc.gateway.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session information.
 * When a new session is created, its session information is stored as an instance of
 *  SessionInfo or one of its subclasses. See the ImSessionInfo class.
 */
public class SessionInfo {

    /**
     * These fields are set once by the constructor and have no setters, so a session never changes
     * its endpoints.
     */
    private CoreConnector _origConnector;
    private String _origCommunityName;
    private CoreConnector _destConnector;
    private String _destCommunityName;

    private final static String s_className = SessionInfo.class.getName();
    private final static Logger s_logger = Logger.getLogger(s_className);

    /**
     * Constructor
     * @param origConnector originating core connector.
     * @param origCommunityName originating community name.
     * @param destConnector destination core connector.
     * @param destCommunityName destination community name.
     */
    SessionInfo(CoreConnector origConnector, String origCommunityName, CoreConnector destConnector, String destCommunityName) {
        // The entry trace is guarded so nothing is done unless FINER is enabled.
        if(s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "SessionInfo");
        }

        _origConnector = origConnector;
        _origCommunityName = origCommunityName;
        _destConnector = destConnector;
        _destCommunityName = destCommunityName;
    }

    /**
     * @return the Originating core connector
     */
    public CoreConnector getOrigConnector() {
        return _origConnector;
    }

    /**
     * @return The name of the originating community.
     */
    public String getOrigCommunity() {
        return _origCommunityName;
    }

    /**
     * @return The destination core connector.
     */
    public CoreConnector getDestConnector() {
        return _destConnector;
    }

    /**
     * @return the name of the destination community.
     */
    public String getDestCommunity() {
        return _destCommunityName;
    }

}
