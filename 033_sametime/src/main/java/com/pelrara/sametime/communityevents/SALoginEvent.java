/*
 * Immutable record of a server application logging in or out, handed to SALoginListener. Besides
 * the type it carries the application's user instance, its name and its port. The constructor
 * stores each value as given, with no checks.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A server application logged in (type 83) or out (type 84).
 */
public class SALoginEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final STUserInstance _serverApp;
    private final String _name;
    /**
     * Stored unchecked, so zero or a negative port passes through to listeners unchanged.
     */
    private final int _port;

    public SALoginEvent(Object source, int type, STUserInstance serverApp, String name, int port) {
        super(source, type);
        _serverApp = serverApp;
        _name = name;
        _port = port;
    }

    public STUserInstance getServerApp() {
        return _serverApp;
    }

    public String getName() {
        return _name;
    }

    public int getPort() {
        return _port;
    }
}
