/*
 * Immutable record that a user's stored data changed, handed to UserStorageListener. It names only
 * the user id and the reporting server, not the data that changed.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A user's stored data changed.
 */
public class UserStorageEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    /**
     * Only the id; a listener has to fetch the stored data itself.
     */
    private final STId _userId;
    private final STUserInstance _remoteServer;

    public UserStorageEvent(Object source, int type, STId userId, STUserInstance remoteServer) {
        super(source, type);
        _userId = userId;
        _remoteServer = remoteServer;
    }

    public STId getUserId() {
        return _userId;
    }

    public STUserInstance getRemoteServer() {
        return _remoteServer;
    }
}
