package com.pelrara.sametime.communityevents;

/**
 * Told when the community events service becomes available (type 9) or unavailable (type 16).
 */
public interface CommunityEventsServiceListener {
    /**
     * Gets the type 9 events; serviceUnavailable gets the type 16 ones.
     */
    void serviceAvailable(CommunityEventsServiceEvent event);

    void serviceUnavailable(CommunityEventsServiceEvent event);
}
