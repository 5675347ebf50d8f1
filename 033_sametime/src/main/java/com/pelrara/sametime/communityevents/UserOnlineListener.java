package com.pelrara.sametime.communityevents;

/**
 * Told when users come online or go offline.
 */
public interface UserOnlineListener {
    /**
     * Gets the type 23 events; userOffline gets type 24.
     */
    void userOnline(UserOnlineEvent event);

    void userOffline(UserOnlineEvent event);
}
