package com.pelrara.sametime.communityevents;

/**
 * Told when users' stored data changes.
 */
public interface UserStorageListener {
    /**
     * One call per change of a user's stored data.
     */
    void userStorageChanged(UserStorageEvent event);
}
