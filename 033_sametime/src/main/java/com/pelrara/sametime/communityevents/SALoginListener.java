package com.pelrara.sametime.communityevents;

/**
 * Told of server applications' logins and logouts.
 */
public interface SALoginListener {
    /**
     * Gets the type 83 events; saLoggedOut gets type 84.
     */
    void saLoggedIn(SALoginEvent event);

    void saLoggedOut(SALoginEvent event);
}
