package com.pelrara.sametime.communityevents;

/**
 * Told of users' logins and logouts in the community.
 */
public interface UserLoginListener {
    /**
     * Both calls get a UserLoginEvent; its type tells a login from a logout.
     */
    void userLoggedIn(UserLoginEvent event);

    void userLoggedOut(UserLoginEvent event);
}
