/*
 * RTC server model object whose setters validate values or pass them through AdminUtil.nonull,
 * store them and call saveSelf(). On save, getSelfSaveOperation fills a shared updateRTCServer
 * template with the community uid and primary-provider value read from the data map, plus this
 * object.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Transport;
import com.ibm.rtc.gateway.admin.service.RTCAdminMarkers;
import com.ibm.rtc.gateway.admin.util.AdminUtil;

import java.rmi.RemoteException;

public class RTCServerImpl extends CustomPropertiesSupport implements RTCServer, RTCAdminMarkers.NameAble {
	public static final String DATAKEY_PRIM_PROVIDER = "IS_PRIMARY";
   	/**
   	 * Template without parameters; clone gives each save its own parameter array while sharing
   	 * this signature. The RTCServer type is in the model package, so at invoke time that slot
   	 * becomes a Map and the name becomes updateRTCServerJavaObj.
   	 */
   	private static Operation saveSelfOp = new Operation("updateRTCServer" , new String[] { String.class.getName(), boolean.class.getName(), RTCServer.class.getName() });
	private String _name = "";
	private int _port = 0;
	private Transport _transport = Transport.TCP;
	
	private String _hostname = "";
	private String _authAlias = "";
	
    private boolean sipProxy = false;


	/**
	 * <code>RTCServerImpl</code>
	 */
	public RTCServerImpl() {
		super();
	}

    public String getName() {
        return this._name;
    }

    public void setName(String name) {
    	this._name = AdminUtil.nonull(name);
        
        saveSelf();
    }

    public int getPort() {
        return this._port;
    }

    public void setPort(int port) {
    	// Ports 0 through 65535 are accepted; 70000 throws with message "70000" before the field
    	// or the self-save flag changes.
    	if (port < 0 || port > 0xffff) {
            throw new IndexOutOfBoundsException(String.valueOf(port));
    	}
    	
        this._port = port;
        saveSelf();
    }

    public Transport getTransport() {
        return this._transport;
    }

    public void setTransport(Transport transport) {
        this._transport = transport;
        saveSelf();
    }
    
    public boolean isSipProxy() throws RemoteException {
        return this.sipProxy;
    }

    public void setSipProxy(boolean sipProxy) throws RemoteException {
        this.sipProxy = sipProxy;
        saveSelf();
    }
    
    public String getHostname() {
        return this._hostname;
    }

    public void setHostname(String hostname) {
    	// Validation runs first, so a hostname it rejects by throwing leaves the field and flag as
    	// they were.
    	AdminUtil.validateHostname(hostname);
        this._hostname = AdminUtil.nonull(hostname);
        
        saveSelf();
    }

    public String getAuthAlias() {
        return this._authAlias;
    }

    public void setAuthAlias(String authAlias) {
    	this._authAlias = AdminUtil.nonull(authAlias);
        
        saveSelf();
    }
    
	/**
	 * @see com.ibm.rtc.gateway.admin.service.pojoimpl.JMXRemotableSupport#getSelfSaveOperation()
	 */
	protected Operation getSelfSaveOperation() {
		// The community key is the literal text shown; getData returns null for any key never
		// stored.
		return saveSelfOp.clone(new Object[]{ this.getData("DATAKEY_COMMUNITY_UID") , this.getData(DATAKEY_PRIM_PROVIDER), this});
	}

}
