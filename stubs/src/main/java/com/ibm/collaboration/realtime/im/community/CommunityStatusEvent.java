/*
 * Stand-in for the client platform's community status event, sent to a CommunityListener.
 */
package com.ibm.collaboration.realtime.im.community;

import java.util.EventObject;

public class CommunityStatusEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public CommunityStatusEvent(Community source) {
        super(source);
    }
}
