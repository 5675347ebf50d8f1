/*
 * Models a community with a name, one of three types, a domain list, a protocol connector and a
 * list of RTCServer objects. Plain setters call saveSelf after each change, and
 * getSelfSaveOperation supplies the "updateCommunity" operation that carries this object. Server
 * changes work differently: while getUid() is null the whole community is saved, and otherwise a
 * single addRTCServer or deleteRTCServer operation is queued through addOperation. The constructor
 * registers the domain and server lists with addSubElement2Save.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.exception.InvalidDomainNameException;
import com.ibm.rtc.gateway.admin.exception.InvalidRTCServerUIDException;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.service.RTCAdminMarkers;
import com.ibm.rtc.gateway.admin.util.AdminUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class CommunityImpl 
    extends CustomPropertiesSupport
    implements Community, RTCAdminMarkers.NameAble
{
	/**
	 * type holds exactly one of these, so internal and clearing house exclude each other.
	 */
	private static final int C_EXTERNAL = 0;
	private static final int C_INTERNAL = 1;
	private static final int C_CLEARINGHOUSE = 2;
	
    /**
     * These templates hold an operation name and its parameter types; each is cloned with the
     * community uid, TRUE, and either the server or the server uid as arguments.
     */
    private static JMXRemotableSupport.Operation addRTCServerOp = new JMXRemotableSupport.Operation("addRTCServer", new String[]{String.class.getName(),boolean.class.getName(),RTCServer.class.getName()});
    private static JMXRemotableSupport.Operation deleteRTCServerOp = new JMXRemotableSupport.Operation("deleteRTCServer", new String[]{String.class.getName(),boolean.class.getName(),String.class.getName()});
    private static JMXDataValue PRIMARYPROVIDER = new JMXDataValue(Boolean.TRUE);

    
	private String name;
	private int type = C_EXTERNAL;
	private ProtocolConnector protocolConnector;
	private final JMXRemotableList domains ;
	private final JMXRemotableList servers ;
    
	public CommunityImpl()
	{
		domains = new JMXRemotableList();
		servers = new JMXRemotableList();	
        addSubElement2Save(domains);
        addSubElement2Save(servers);
		setName("");
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
		saveSelf();
	}
	
	public boolean isInternal()
	{
		return type == C_INTERNAL;
	}
	
	/**
	 * Passing false falls back to external only when internal is the current type. Example: a
	 * clearing house community given setInternal(false) stays a clearing house.
	 */
	public void setInternal(boolean internal)
	{
		if (internal)
			type = C_INTERNAL;
		else if (type == C_INTERNAL)
			type = C_EXTERNAL;
		saveSelf();
	}
	
	public boolean isClearingHouse()
    throws RemoteException
	{
		return type == C_CLEARINGHOUSE;
		
	}
	
	public void setClearingHouse(boolean clearingHouse)
    throws RemoteException
	{
		if (clearingHouse)
			type = C_CLEARINGHOUSE;
		else if (type == C_CLEARINGHOUSE)
			type = C_EXTERNAL;
		saveSelf();
	}
	
	public List getDomains()
	{
		return domains;
	}
	
	/**
	 * replace the domain list with the domains parsed from the delimited string 
	 */
	public void setDomainsString (String domDelimitedStr) throws RemoteException{
		// current is the live domain list, so clearing it empties the community before parsing.
		// Each string that resolveDomainListUpdates puts in add goes through addDomain, which
		// skips repeats. The final saveSelf also records the clear when nothing is added.
		List<String> current = getDomains();
		List<String> add = new ArrayList();
		List<String> remove = new ArrayList(current.size());
		
		// cleanup current domain list
		current.clear();
		
		AdminUtil.resolveDomainListUpdates (domDelimitedStr, current, add, remove);
		
		for(int i = 0; i < add.size(); i++){
			addDomain (add.get(i));
		}		
		saveSelf();
	}
	
	public String getDomainsString() throws RemoteException{
		return AdminUtil.concatDomainList(domains).toString();
	}

	public void addDomain(String domain)
		throws RemoteException
	{
		if (! domains.contains(domain))
		{
			domains.add(domain);
			saveSelf();
		}
	}
	
	public  void removeDomain(String domain)
		throws RemoteException, InvalidDomainNameException
	{
		if (!domains.contains(domain))
			throw new InvalidDomainNameException(domain);
		
		domains.remove(domain);
		saveSelf();
	}
	
	public ProtocolConnector getProtocolConnector()
    throws RemoteException
	{
		return protocolConnector;
	}
	
	public void setProtocolConnector(ProtocolConnector protocolConnector)
    throws RemoteException
	{
		this.protocolConnector = protocolConnector;
		saveSelf();
	}

	public RTCServer getRTCServer(String uid)
		throws RemoteException, InvalidRTCServerUIDException
	{
		// The exception carries the community name, not the rejected uid; the lookup is a linear
		// scan by uid that returns the first match.
		if (uid == null || uid.length() == 0 
				||servers == null ) {
			 throw new InvalidRTCServerUIDException(this.name);
		}

		for (int i = 0; i < servers.size(); i++)
		{
			RTCServer server = (RTCServer)servers.get(i);
			if(uid.equals(server.getUid())){
				return server;
			}
		}
		throw new InvalidRTCServerUIDException(this.name);		
	}

	public List getRTCServers() throws RemoteException
	{
		return servers;

	}
	
	public void addRTCServer(RTCServer server)
    throws RemoteException
	{
        if (!servers.contains(server))
        {
            servers.add(server);
        }
    	// The tags are written even when the server was already in the list: IS_PRIMARY is set to
    	// TRUE and the community's DATAKEY_UID is copied under DATAKEY_COMMUNITY_UID.
    	if (server instanceof RTCServerImpl ){
    		((RTCServerImpl)server).putDataValue("IS_PRIMARY",PRIMARYPROVIDER);
    		((RTCServerImpl)server).putDataValue("DATAKEY_COMMUNITY_UID",getDataValue("DATAKEY_UID"));
    	}
        if (getUid() == null) {
            saveSelf();
        }
        else {
            addOperation(addRTCServerOp.clone(new Object[]{getUid(),Boolean.TRUE,server}));
        }
	}
    
	public void removeRTCServer(String uid)
    throws RemoteException, InvalidRTCServerUIDException
	{
		if (uid == null || uid.length() == 0 
				||servers == null ) {
			 throw new InvalidRTCServerUIDException(this.name);
		}
        
        // Only the first server whose uid matches is removed, by index, before returning; if
        // nothing matches, control falls through to the exception.
        for (int i = 0; i < servers.size(); i++)
        {
            RTCServer server = (RTCServer)servers.get(i);
            // Matching is by server UID, as in getRTCServer.
            if (server.getUid().equals(uid)) {
                servers.remove(i);
                if (getUid() == null) {
                    saveSelf();
                }
                else {
                    addOperation(deleteRTCServerOp.clone(new Object[]{getUid(),Boolean.TRUE,server.getUid()}));
                }
                return;
            }
        }
		throw new InvalidRTCServerUIDException(this.name);
		
	}

    /**
     * Builds a new operation on every call, passing this community as its single argument.
     */
    protected JMXRemotableSupport.Operation getSelfSaveOperation() {
        return new JMXRemotableSupport.Operation("updateCommunity", new String[]{Community.class.getName()}, new Object[]{this});
    }
}
