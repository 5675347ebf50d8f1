/*
 * Immutable record of a user logging in or out, handed to UserLoginListener. It carries the user's
 * instance and the server that reported the change, stored as given.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A user logged in or out; remoteServer is the server that reported it.
 */
public class UserLoginEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final STUserInstance _user;
    /**
     * Keeps the reporting server apart from the user, so a listener can tell which server an event
     * came through.
     */
    private final STUserInstance _remoteServer;

    public UserLoginEvent(Object source, int type, STUserInstance user, STUserInstance remoteServer) {
        super(source, type);
        _user = user;
        _remoteServer = remoteServer;
    }

    public STUserInstance getUser() {
        return _user;
    }

    public STUserInstance getRemoteServer() {
        return _remoteServer;
    }
}
