/*
 * Holds one connection's persisted settings (owning provider uid, transport, port, host, name,
 * auth alias and type) plus its custom properties. Each scalar setter stores its value and sets a
 * bit from 2 to 8, which the matching is...Dirty method reads back, so callers can tell which
 * fields changed. getTransport, getUId and getConnectionType just forward to the field getters,
 * the inherited oid or a type lookup.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.ConnectionType;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.workplace.db.persist.BaseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ConnectionDto extends BaseObject implements RTCServer, Cloneable {

    private static final long serialVersionUID = 1L;

    private String prov_uid;
    private int conn_transport;
    private int conn_port;
    private String conn_hostname;
    private String conn_name;
    private String conn_auth_alias;
    private int conn_type;
    /**
     * Elements are printed through their own toString; setting this list sets no dirty bit.
     */
    private List connprops;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("ProviderUid: ").append(this.prov_uid);
        buf.append("\tTransport: ").append(this.conn_transport);
        buf.append("\tPort: ").append(this.conn_port);
        buf.append("\tHost: ").append(this.conn_hostname);
        buf.append("\tName: ").append(this.conn_name);
        buf.append("\tAuthAlias: ").append(this.conn_auth_alias);
        buf.append("\tType: ").append(this.conn_type);
        buf.append("\nCustomProperties:");
        // Null and empty lists both print the no-properties message.
        if (this.connprops != null && !this.connprops.isEmpty()) {
            for (Object connProp : connprops) {
                buf.append('\n').append(connProp);
            }
        } else {
            buf.append(" no custom properties");
        }

        return buf.toString();
    }

    public ConnectionDto() {
        super();
    }

    public ConnectionDto(String dbKey) {
        super(dbKey);
    }

    /**
     * The connection uid is the oid inherited from BaseObject; getUId returns the same value.
     */
    public String getConnUid() {
        return getOid();
    }

    public String getProvUid() {
        return this.prov_uid;
    }

    public void setProvUid(String prov_uid) {
        this.prov_uid = prov_uid;
        // Bits 2 through 8 are each owned by one field here, so reusing a number would make two
        // dirty checks report together.
        this.setBit(2, true);
    }

    public boolean isProvUidDirty() {
        return getBit(2);
    }

    public int getConnTransport() {
        return this.conn_transport;
    }

    public void setConnTransport(int conn_transport) {
        this.conn_transport = conn_transport;
        this.setBit(3, true);
    }

    public boolean isConnTransportDirty() {
        return getBit(3);
    }

    public int getPort() {
        return this.conn_port;
    }

    public void setPort(int conn_port) {
        this.conn_port = conn_port;
        this.setBit(4, true);
    }

    public boolean isPortDirty() {
        return getBit(4);
    }

    public String getHostAddress() {
        return this.conn_hostname;
    }

    public void setHostAddress(String conn_hostname) {
        this.conn_hostname = conn_hostname;
        this.setBit(5, true);
    }

    /**
     * Reads bit 5, the bit set by setHostAddress.
     */
    public boolean isHostnameDirty() {
        return getBit(5);
    }

    public String getName() {
        return this.conn_name;
    }

    public void setName(String conn_name) {
        this.conn_name = conn_name;
        this.setBit(6, true);
    }

    public boolean isNameDirty() {
        return getBit(6);
    }

    public List getConnprops() {
        return this.connprops;
    }

    public void setConnprops(List connprops) {
        this.connprops = connprops;
    }

    /**
     * Alias for getConnTransport that returns the same stored int.
     */
    public int getTransport() {
        return this.getConnTransport();
    }

    public String getAuthAlias() {
        return this.conn_auth_alias;
    }

    public void setAuthAlias(String alias) {
        this.conn_auth_alias = alias;
        this.setBit(7, true);
    }

    public boolean isAuthAliasDirty() {
        return getBit(7);
    }

    public int getConnType() {
        return this.conn_type;
    }

    public void setConnType(int conn_type) {
        this.conn_type = conn_type;
        this.setBit(8, true);
    }

    public boolean isConnTypeDirty() {
        return getBit(8);
    }

    /**
     * Never null: returns a read-only view of connprops, or of a new empty list when it is unset.
     */
    public Collection getCustomProperties() {
        return Collections.unmodifiableCollection(
                (this.connprops != null ? this.connprops : new ArrayList(0)));
    }

    @Override
    public Object clone() {
        ConnectionDto obj = null;
        try {
            // A CloneNotSupportedException is swallowed and leaves null as the result.
            obj = (ConnectionDto) super.clone();

        } catch (CloneNotSupportedException ex) {
        }
        return obj;
    }

    public String getUId() {
        return getConnUid();
    }

    /**
     * Maps the stored int through ConnectionType.getByType on every call; nothing is cached here.
     */
    public ConnectionType getConnectionType() {
        return ConnectionType.getByType(getConnType());
    }
}
