// Stand-in for the community server toolkit: a server of the community cluster.
package com.pelrara.sametime.core.types;

public class STServer {
    private final STId _id;
    private final String _name;

    public STServer(STId id, String name) {
        _id = id;
        _name = name;
    }

    public STId getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String toString() {
        return _name;
    }
}
