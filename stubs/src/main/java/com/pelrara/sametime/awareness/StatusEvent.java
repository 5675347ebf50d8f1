// Stand-in for the community server toolkit: statuses of watched users.
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STWatchedUser;

public class StatusEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final transient STWatchedUser[] _users;

    public StatusEvent(Object source, int id, STWatchedUser[] users) {
        super(source, id);
        _users = users;
    }

    public STWatchedUser[] getWatchedUsers() {
        return _users;
    }
}
