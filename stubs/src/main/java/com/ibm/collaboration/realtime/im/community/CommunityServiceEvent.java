/*
 * Stand-in for the client platform's community service event, sent to a CommunityListener.
 */
package com.ibm.collaboration.realtime.im.community;

import java.util.EventObject;

public class CommunityServiceEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public CommunityServiceEvent(Community source) {
        super(source);
    }
}
