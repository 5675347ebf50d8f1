/*
 * Immutable record of one failed login, handed to UserLoginFailedListener. It carries the
 * attempted login id as a plain String, since no user was resolved, the short status code, the
 * client's InetAddress, two server-supplied values and the reporting server. All values are stored
 * as given.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;
import java.net.InetAddress;

/**
 * A login failed: the login id, the status, the client address and the server's extra data.
 */
public class UserLoginFailedEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final String _id;
    /**
     * Stored as a short, exactly as the server reported it.
     */
    private final short _status;
    private final InetAddress _address;
    /**
     * Together with _data2, extra values from the server that this class gives no meaning; they
     * are passed through untouched.
     */
    private final int _data1;
    private final String _data2;
    private final STUserInstance _remoteServer;

    public UserLoginFailedEvent(Object source, int type, String id, short status, InetAddress address, int data1, String data2, STUserInstance remoteServer) {
        super(source, type);
        _id = id;
        _status = status;
        _address = address;
        _data1 = data1;
        _data2 = data2;
        _remoteServer = remoteServer;
    }

    /**
     * The getter is named getUserId although the field holds the raw login id string.
     */
    public String getUserId() {
        return _id;
    }

    public short getStatus() {
        return _status;
    }

    public InetAddress getAddress() {
        return _address;
    }

    public int getData1() {
        return _data1;
    }

    public String getData2() {
        return _data2;
    }

    public STUserInstance getRemoteServer() {
        return _remoteServer;
    }
}
