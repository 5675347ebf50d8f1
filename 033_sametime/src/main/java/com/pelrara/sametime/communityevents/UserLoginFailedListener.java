package com.pelrara.sametime.communityevents;

/**
 * Told of failed logins in the community.
 */
public interface UserLoginFailedListener {
    /**
     * One call per failed login, with the details in the event.
     */
    void userLoginFailed(UserLoginFailedEvent event);
}
