// Stand-in for the community server toolkit: a watched user with the status last known.
package com.pelrara.sametime.core.types;

public class STWatchedUser extends STUser {
    private final STUserStatus _status;

    public STWatchedUser(STId id, String name, String desc, STUserStatus status) {
        super(id, name, desc);
        _status = status;
    }

    public STUserStatus getStatus() {
        return _status;
    }
}
