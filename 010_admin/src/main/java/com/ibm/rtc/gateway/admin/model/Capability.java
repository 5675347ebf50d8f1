package com.ibm.rtc.gateway.admin.model;

import com.ibm.rtc.gateway.admin.exception.SaveException;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * The interface for the capability to be enabled on a community-to-community route.
 */
public interface Capability extends Serializable {
	/**
	 * Gets the capability (i.e. IM, presence) being described by this object 
	 * 
	 * @return Returns GatewayCapability enumerated type describing the 
	 * capability (i.e., IM, presence)  being described by this object
	 * @throws RemoteException
	 */
	public GatewayCapability getCapability( ) throws RemoteException;
    
    /**
     * Returns an indication of whether this capability is enabled for this route.
     * 
     * @return true if this capability is enabled for this route, otherwise false   
     * @throws RemoteException
     */
    public boolean isEnabled( ) throws RemoteException; 
    
    /**
     * Enable or disable this capability on this route. 
     * 
     * @param enabled If true, then enable this capability for this route. 
     * If false, disable this capability for this route   
     * @throws RemoteException
     */
    public void setEnabled( boolean enabled ) throws RemoteException;
    
    /**
     * Set the session count for the capability.
     *  
     * @param seconds The session count value for the capability
     * @throws RemoteException
     */
    public void setSessionCount(int seconds) throws RemoteException;
    
    /**
     * Get the configured session count for the capability.
     *  
     * @return The current session count value for the capability
     */
    public int getSessionCount( );
    
    /**
     * Gets the source access control list of this capability.
     * 
     * @return Returns the source ACL object
     * @throws RemoteException
     */
    public Acl getSourceAcl( ) throws RemoteException;

    /**
     * Set source access control list.
     * @param acl the com.ibm.rtc.gateway.admin.model.Acl acl interface
     * @throws RemoteException
     */
    public void setSourceAcl ( com.ibm.rtc.gateway.admin.model.Acl acl )
    	throws RemoteException;

    /**
     * Gets the destination access control list of this capability.
     * 
     * @return Returns the destination ACL object
     * @throws RemoteException
     */
    public Acl getDestAcl( ) throws RemoteException;
    
    /**
     * Set destination access control list.
     * @param acl the com.ibm.rtc.gateway.admin.model.Acl acl interface
     * @throws RemoteException
     */
    public void setDestAcl ( com.ibm.rtc.gateway.admin.model.Acl acl )
    	throws RemoteException;
    
        
    /**
     * Save the changes made to this capability. If any of the previous methods 
     * are called, this method should always be called.
     *    
     * @throws RemoteException
     * @throws SaveException
     */
    public void save( ) throws RemoteException, SaveException;
}
