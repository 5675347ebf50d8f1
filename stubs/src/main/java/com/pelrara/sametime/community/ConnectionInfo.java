// Stand-in for the community server toolkit: the server a login is connected to.
package com.pelrara.sametime.community;

public class ConnectionInfo {
    private final String _host;

    ConnectionInfo(String host) {
        _host = host;
    }

    public String getHostName() {
        return _host;
    }
}
