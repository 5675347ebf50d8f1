// Stand-in for the community server toolkit: where a user is: the home server and whether the user is online.
package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.core.types.STId;

public class LocatedUser {
    private final STId _userId;
    private final STId _serverId;
    private final boolean _online;

    public LocatedUser(STId userId, STId serverId, boolean online) {
        _userId = userId;
        _serverId = serverId;
        _online = online;
    }

    public STId getUserId() {
        return _userId;
    }

    public STId getServerId() {
        return _serverId;
    }

    public boolean isOnline() {
        return _online;
    }
}
