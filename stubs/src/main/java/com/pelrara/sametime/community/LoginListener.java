// Stand-in for the community server toolkit: the listener of a login's state.
package com.pelrara.sametime.community;

public interface LoginListener {
    void loggedIn(LoginEvent event);

    void loggedOut(LoginEvent event);
}
