// Stand-in for the community server toolkit: a community user; equal by id.
package com.pelrara.sametime.core.types;

public class STUser {
    private final STId _id;
    private final String _name;
    private final String _desc;

    public STUser(STId id, String name, String desc) {
        _id = id;
        _name = name;
        _desc = desc;
    }

    public STUser(STId id, String name, String desc, String nickName) {
        this(id, name, desc);
    }

    public STId getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _desc;
    }

    public boolean equals(Object o) {
        return o instanceof STUser && _id.equals(((STUser) o)._id);
    }

    public int hashCode() {
        return _id.hashCode();
    }

    public String toString() {
        return _id + (_name == null || _name.length() == 0 ? "" : " (" + _name + ")");
    }
}
