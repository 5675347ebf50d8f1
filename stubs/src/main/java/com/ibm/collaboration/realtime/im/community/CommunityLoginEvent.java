/*
 * Stand-in for the client platform's community login event, sent to a CommunityListener.
 */
package com.ibm.collaboration.realtime.im.community;

import java.util.EventObject;

public class CommunityLoginEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public CommunityLoginEvent(Community source) {
        super(source);
    }
}
