package com.pelrara.sametime.communityevents;

/**
 * Told of users' status changes in the community.
 */
public interface UserStatusListener {
    /**
     * One call per change, with the status in the event.
     */
    void userStatusChanged(UserStatusEvent event);
}
