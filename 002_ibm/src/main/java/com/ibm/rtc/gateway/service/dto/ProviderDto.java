/*
 * Holds a provider's community uid, connector uid and name, plus its connection list, custom
 * properties and the ConnectionDto and ConnectorDto it refers to, and exposes them through the
 * Provider interface. The three string setters mark dirty bits 2 to 4 for the isXDirty checks. The
 * list, the collection and the object references are tracked by no bit. getRTCServers and
 * getCustomProperties create empty collections on first read.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.PConnector;
import com.ibm.rtc.gateway.dto.interfaces.Provider;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.workplace.db.persist.BaseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProviderDto extends BaseObject implements Provider, Cloneable { 

	private String comm_uid;
    private String prov_name;
    private String c_uid;
    private List connections;
    private Collection _customProperties;
    private ConnectionDto connectionDto;
    private ConnectorDto connectorDto;

    public String toString() {
        return toString("");
    }

    /**
     * Writes the indent once at the start and embeds the nested DTOs' own toString output, or null
     * when they are unset.
     */
    public String toString(String indent) {
        StringBuffer buff = new StringBuffer();
        buff.append(indent).append("CommunityUid: ").append(comm_uid).append("\tConnectorUid: ").append(c_uid);
        buff.append("\tProviderName: ").append(prov_name);
        buff.append("\tConnectionDto: ").append(connectionDto).append("\tConnectorDto: ").append(connectorDto);
        return buff.toString();
    }
    // default constructor
    public ProviderDto() {

    }

    // constructor
    public ProviderDto(String oid) {
        super(oid);
    }

    public String getProvUid() {
        return getOid();
    }

    public String getCommUid() {
        return comm_uid;
    }

    public void setCommUid(String comm_uid) {
        this.comm_uid = comm_uid;
        setBit(2, true);
    }

    public boolean isCommUidDirty() {
        return getBit(2);
    }

    public String getCUid() {
        return  this.c_uid;
    }

    public void setCUid(String c_uid) {
        this.c_uid = c_uid;
        setBit(3, true);
    }

    public boolean isCUidDirty() {
        return getBit(3);
    }

    public String getName() {
        return prov_name;
    }

    public void setName(String prov_name) {
        this.prov_name = prov_name;
        setBit(4, true);
    }

    public boolean isNameDirty() {
        return getBit(4);
    }

    /**
     * Returns null until setConnections or getRTCServers has run; both share the connections
     * field.
     */
    public List getConnections() {
        return connections;
    }

    public void setConnections(List c_conns) {
        this.connections = c_conns;
    }

    /**
     * @return Returns the protocolConnector.
     */
    public PConnector getProtocolConnector() {
        return this.connectorDto;
    }
    
    /**
     * @return Returns the connections.
     */
    public Collection getRTCServers() {
        // Creates the connections list on first read and returns the same list getConnections
        // does, so items added here are stored on this provider.
        if (this.connections == null) {
            this.connections = new ArrayList();
        }
        return this.connections;
    }
    
    /**
     * @param protocolConnector The protocolConnector to set.
     */
    public void setProtocolConnector(PConnector protocolConnector) {
        // The cast needs a ConnectorDto; any other PConnector implementation throws
        // ClassCastException here, while null passes through.
        this.connectorDto = (ConnectorDto) protocolConnector;
    }
    
    /**
     * @return Returns the rtcServer.
     */
    public RTCServer getConnection() {
        return this.connectionDto;
    }
    
    /**
     * @param rtcServer The rtcServer to set.
     */
    public void setConnection(RTCServer rtcServer) {
        // Same rule as setProtocolConnector: only a ConnectionDto or null is accepted.
        this.connectionDto = (ConnectionDto) rtcServer;
    }

    /**
     * Get all custom properties. 
     * 
     * @return A <code>Collection</code> containing custom property objects (CustomProperty).
     */
    public Collection getCustomProperties() {
		// Returns the live, modifiable collection, so callers can add properties to it directly.
		if (_customProperties == null) {
			_customProperties = new ArrayList();		
		}
		return _customProperties;
    }
    
	/**
	 * Clone.
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		ProviderDto proclone = null;
		// Returns null instead of throwing if super.clone() raises CloneNotSupportedException.
		try {
			proclone = (ProviderDto) super.clone();
		} catch (CloneNotSupportedException e) {
			proclone = null;
		}
		return proclone;
    }
    
    /**
     * @return Returns the uId.
     */
    public String getUId() {
        return this.getOid();
    }

    
}
