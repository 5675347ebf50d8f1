/*
 * Protocol connector model object holding a name, protocol, dialect and implementation class name;
 * each setter records the value and calls saveSelf() so the next save sends
 * updateProtocolConnector. Fields start as empty strings and the RTCSIP protocol.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.ProtocolType;
import com.ibm.rtc.gateway.admin.service.RTCAdminMarkers;

import java.rmi.RemoteException;

/**
 * <code>ProtocolConnectorImpl</code>
 *
 */
public class ProtocolConnectorImpl extends CustomPropertiesSupport implements ProtocolConnector, RTCAdminMarkers.NameAble {
    private String name = "";
    private ProtocolType protocol = ProtocolType.RTCSIP;
    private String dialect = "";
    private String implCls = "";
    
    public String getName() throws RemoteException {
        return this.name;
    }

    public void setName(String value) throws RemoteException {
        this.name = value;
        saveSelf();
    }

    public ProtocolType getProtocol() throws RemoteException {
        return this.protocol;
    }

    public void setProtocol(ProtocolType value) throws RemoteException {
        this.protocol = value;
        saveSelf();
    }
    
    public String getDialect() throws RemoteException {
        return this.dialect;
    }

    public void setDialect(String value) throws RemoteException {
        this.dialect = value;
        saveSelf();
    }

    public String getImplClass() throws RemoteException {
        return this.implCls;
    }

    public void setImplClass(String value) throws RemoteException {
        this.implCls = value;
        saveSelf();
    }
    
	/**
	 * @see com.ibm.rtc.gateway.admin.service.pojoimpl.JMXRemotableSupport#getSelfSaveOperation()
	 */
	protected Operation getSelfSaveOperation() {
		// A new Operation is built on each call; its name resolves to
		// updateProtocolConnectorJavaObj, and this object, typed as a model interface, is sent as
		// a Map produced when the save runs.
		return new Operation("updateProtocolConnector" , 
				new String[] { ProtocolConnector.class.getName(),
				}
		, new Object[] { this,
				}
	);
	}

}
