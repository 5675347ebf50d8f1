/*
 * Stand-in for the client platform's listener to community events.
 */
package com.ibm.collaboration.realtime.im.community;

public interface CommunityListener {

    void handleCommunityLifecycleEvent(CommunityLifecycleEvent event);

    void handleCommunityLoginEvent(CommunityLoginEvent event);

    void handleCommunityServiceEvent(CommunityServiceEvent event);

    void handleCommunityStatusEvent(CommunityStatusEvent event);
}
