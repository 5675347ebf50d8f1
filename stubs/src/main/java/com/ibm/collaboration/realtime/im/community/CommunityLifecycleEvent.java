/*
 * Stand-in for the client platform's community lifecycle event, sent to a CommunityListener.
 */
package com.ibm.collaboration.realtime.im.community;

import java.util.EventObject;

public class CommunityLifecycleEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public CommunityLifecycleEvent(Community source) {
        super(source);
    }
}
