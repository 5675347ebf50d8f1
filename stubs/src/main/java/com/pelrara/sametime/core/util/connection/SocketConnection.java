// Stand-in for the community server toolkit: a socket connection to a port; the in-process community needs no
// socket, it keeps the port and time-out only.
package com.pelrara.sametime.core.util.connection;

public class SocketConnection extends Connection {
    private final int _port;
    private final long _timeout;

    public SocketConnection(int port, long timeoutMs) {
        _port = port;
        _timeout = timeoutMs;
    }

    public int getPort() {
        return _port;
    }

    public String toString() {
        return "SocketConnection port " + _port + ", time-out " + _timeout;
    }
}
