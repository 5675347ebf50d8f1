// Stand-in for the community server toolkit: a user's privacy list as carried in community events
// (boolean exclude, int count, that many STIds).
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class STPrivacyList {
    private final boolean _exclude;
    private final List<STId> _users = new ArrayList<STId>();

    public STPrivacyList(NdrInputStream in) throws IOException {
        _exclude = in.readBoolean();
        for (int n = in.readInt(); n > 0; n--) {
            _users.add(new STId(in));
        }
    }

    public static STPrivacyList loadNewList(NdrInputStream in) throws IOException {
        return new STPrivacyList(in);
    }

    public String toString() {
        return (_exclude ? "exclude " : "include ") + _users;
    }
}
