// Stand-in for the community server toolkit: a completed login: the server it is on, and the logged-in instance and its status.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;

public class Login {
    private final STServer _server;
    private final STUserInstance _me;
    private final STUserStatus _status;

    Login(STServer server, STUserInstance me, STUserStatus status) {
        _server = server;
        _me = me;
        _status = status;
    }

    public STServer getServer() {
        return _server;
    }

    public STServer getConnectingServer() {
        return _server;
    }

    public STUserInstance getMyUserInstance() {
        return _me;
    }

    public STUserStatus getMyStatus() {
        return _status;
    }
}
