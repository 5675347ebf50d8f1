// Stand-in for the community server toolkit: a way to reach a community server.
package com.pelrara.sametime.core.util.connection;

public abstract class Connection {
    public abstract int getPort();
}
