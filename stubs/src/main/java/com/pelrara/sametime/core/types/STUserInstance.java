// Stand-in for the community server toolkit: one login of a user or server application.
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class STUserInstance {
    private final STLoginId _loginId;
    private final short _clientType;
    private final STId _id;
    private final String _name;
    private final String _desc;
    private final InetAddress _address;
    private final STId _serverId;
    private boolean _external;

    public STUserInstance(STLoginId loginId, short clientType, STId id, String name, String desc,
            InetAddress address, STId serverId) {
        _loginId = loginId;
        _clientType = clientType;
        _id = id;
        _name = name;
        _desc = desc;
        _address = address;
        _serverId = serverId;
    }

    /** Reads what dump wrote. */
    public STUserInstance(NdrInputStream in) throws IOException {
        String loginId = in.readUTF();
        _clientType = in.readShort();
        String id = in.readUTF();
        _name = in.readUTF();
        _desc = in.readUTF();
        _external = in.readBoolean();
        String community = in.readUTF();
        _address = in.readInetAddress();
        String server = in.readUTF();
        _loginId = new STLoginId(loginId, community);
        _id = new STId(id, community);
        _serverId = server.length() == 0 ? null : new STId(server, community);
    }

    public STLoginId getLoginId() {
        return _loginId;
    }

    public STId getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public short getClientType() {
        return _clientType;
    }

    public InetAddress getAddress() {
        return _address;
    }

    public STId getServerId() {
        return _serverId;
    }

    public String getCommunityName() {
        return _id == null ? "" : _id.getCommunityName();
    }

    public void setExternalUser() {
        _external = true;
    }

    public boolean isExternalUser() {
        return _external;
    }

    /** Login id, client type, id, name, description, external flag, community, address, server id. */
    public void dump(NdrOutputStream out, boolean full) throws IOException {
        out.writeUTF(_loginId == null ? "" : _loginId.getId());
        out.writeShort(_clientType);
        out.writeUTF(_id == null ? "" : _id.getId());
        out.writeUTF(_name == null ? "" : _name);
        out.writeUTF(_desc == null ? "" : _desc);
        out.writeBoolean(_external);
        out.writeUTF(getCommunityName());
        out.writeInetAddress(_address);
        out.writeUTF(_serverId == null ? "" : _serverId.getId());
    }

    public String toString() {
        return _id + " [" + _loginId + "]";
    }
}
