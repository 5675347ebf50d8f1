package com.ibm.rtc.gateway.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores information about an IM session.
 */
public class ImSessionInfo extends SessionInfo {

    /**
     * Keeps the IM user ids on top of the connector and community pair held by SessionInfo.
     */
    private String _origUser;
    private String _destUser;

    private final static String s_className = ImSessionInfo.class.getName();
    private final static Logger s_logger = Logger.getLogger(s_className);

    /**
     * Constructor
     * @param origUser Originating user.
     * @param origConnector originating core connector.
     * @param origCommunityName originating community name.
     * @param destUser destination user.
     * @param destConnector destination core connector.
     * @param destCommunityName destination community name.
     */
    ImSessionInfo(String origUser, CoreConnector origConnector, String origCommunityName, String destUser, CoreConnector destConnector, String destCommunityName) {
        // The superclass runs its own FINER entry trace first, so both constructors appear in the
        // trace in that order.
        super(origConnector, origCommunityName, destConnector, destCommunityName);
        if(s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "ImSessionInfo");
        }
        _origUser = origUser;
        _destUser = destUser;
    }

    /**
     * @return  Originating user.
     */
    String getOrigUser() {
        return _origUser;
    }

    /**
     * @return destination user.
     */
    String getDestUser() {
        return _destUser;
    }

}
