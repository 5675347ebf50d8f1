package com.ibm.rtc.gateway.admin.model;

import com.ibm.rtc.gateway.admin.exception.SaveException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/**
 * This interface represents routes that can be specified between the two
 * communities.
 */
public interface Route extends Serializable {
		
	/**
	 * Set the unique ID. The uid is the string name used to uniquely identify a
	 * route.
	 * 
	 * @param uid The uid name for this Route configuration. Must be non-null.
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public void setUid( String uid ) 
		throws RemoteException;
	
	/**
	 * Returns the unique ID defined for this route.
	 * @return String the string uid
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public String getUid( ) 
		throws RemoteException;
	
	/**
	 * Enable or disable this Route
	 * 
	 * @param value the flag with its state
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public void setEnabled( boolean value ) 
		throws RemoteException;
		
	/**
	 * Check if this Route is enabled.
	 * 
	 * @return boolean return true if enabled, otherwise false
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public boolean isEnabled( ) 
		throws RemoteException;
		
	/**
	 * Set the source community.
	 * 
	 * @param community The source community
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public void setSource( Community community ) 
		throws RemoteException;

	/**
	 * Gets a source community for this route
	 * 
	 * @return Community The associated source community
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public Community getSource( ) 
		throws RemoteException;

	/**
	 * Set the destination community.
	 * @param community The destination community
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public void setDestination( Community community ) 
		throws RemoteException;
	
	/**
	 * Gets a destination community for this route
	 * @return Community The associated destination community
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public Community getDestination( ) 
		throws RemoteException;
	
	public void setSessionCount(int sessionCount) throws RemoteException;

	public int getSessionCount( );

	/**
     * Gets a list of all the known capabilities on this route.
     * @return a list of com.ibm.rtc.gateway.admin.model
     * .Capability interface
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     */
	public List getCapabilities( ) throws RemoteException;
 
	 /**
     * Gets a capability configuration for 
     * the Capability type assigned to this route. 
     * @param type Request the configuration of the specified enumerable 
     * capability type
     * @return an initialized capability
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     */
	 public Capability getCapability( GatewayCapability type ) throws RemoteException;

	/**
     * Save the changes made to this <code>Route</code>.
     *   
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     * @throws SaveException tracks if a server-side problem has occurred
     * during the save
     */
	public void save( )	throws RemoteException, SaveException;
	
}
