/*
 * Immutable record of a user's status change, handed to UserStatusListener. It carries the user,
 * the new status and the reporting server, each stored as given.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A user's status changed.
 */
public class UserStatusEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final STUser _user;
    /**
     * The status after the change; the event does not carry the earlier status.
     */
    private final STUserStatus _status;
    private final STUserInstance _remoteServer;

    public UserStatusEvent(Object source, int type, STUser user, STUserStatus status, STUserInstance remoteServer) {
        super(source, type);
        _user = user;
        _status = status;
        _remoteServer = remoteServer;
    }

    public STUser getUser() {
        return _user;
    }

    public STUserStatus getStatus() {
        return _status;
    }

    public STUserInstance getRemoteServer() {
        return _remoteServer;
    }
}
