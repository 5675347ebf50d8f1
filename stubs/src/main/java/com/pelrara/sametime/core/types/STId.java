// Stand-in for the community server toolkit: a user's or server's id in a community; equal by id.
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import java.io.IOException;

public class STId {
    private final String _id;
    private final String _community;

    public STId(String id, String communityName) {
        _id = id;
        _community = communityName == null ? "" : communityName;
    }

    public STId(NdrInputStream in) throws IOException {
        this(in.readUTF(), in.readUTF());
    }

    public String getId() {
        return _id;
    }

    public String getCommunityName() {
        return _community;
    }

    public void dump(NdrOutputStream out) throws IOException {
        out.writeUTF(_id);
        out.writeUTF(_community);
    }

    public boolean equals(Object o) {
        return o instanceof STId && String.valueOf(_id).equals(String.valueOf(((STId) o)._id));
    }

    public int hashCode() {
        return String.valueOf(_id).hashCode();
    }

    public String toString() {
        return _id;
    }
}
