// Stand-in for the community server toolkit: the answer to locating a user.
package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

public class LocateEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final transient STUser _user;
    private final transient LocatedUser _located;

    public LocateEvent(Object source, int id, STUser user, LocatedUser located) {
        super(source, id);
        _user = user;
        _located = located;
    }

    public STUser getUser() {
        return _user;
    }

    public LocatedUser getLocatedUser() {
        return _located;
    }
}
