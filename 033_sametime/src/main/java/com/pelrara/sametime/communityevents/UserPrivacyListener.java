package com.pelrara.sametime.communityevents;

/**
 * Told of changes of users' privacy lists.
 */
public interface UserPrivacyListener {
    /**
     * One call per change, with the privacy list in the event.
     */
    void userPrivacyListChanged(UserPrivacyEvent event);
}
