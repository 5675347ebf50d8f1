// Stand-in for the community server toolkit: a user's online status (type, time, description).
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import java.io.IOException;

public class STUserStatus {
    /** Status types of the in-process community: 0 offline, 8 in a meeting, 32 active, 64 away (automatic), 96 away, 128 do not disturb. */
    public static final short ST_USER_STATUS_OFFLINE = 0;
    public static final short ST_USER_STATUS_ACTIVE = 32;
    public static final short ST_USER_STATUS_AWAY = 64;
    public static final short ST_USER_STATUS_DND = 128;

    private final short _type;
    private final int _time;
    private final String _desc;

    public STUserStatus(short type, int time, String desc) {
        _type = type;
        _time = time;
        _desc = desc == null ? "" : desc;
    }

    public STUserStatus(NdrInputStream in) throws IOException {
        this(in.readShort(), in.readInt(), in.readUTF());
    }

    public short getStatusType() {
        return _type;
    }

    public String getStatusDescription() {
        return _desc;
    }

    public boolean isStatus(short type) {
        return _type == type;
    }

    public void dump(NdrOutputStream out) throws IOException {
        out.writeShort(_type);
        out.writeInt(_time);
        out.writeUTF(_desc);
    }

    public String toString() {
        return _type + " " + _desc;
    }
}
