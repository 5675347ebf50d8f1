package com.ibm.rtc.gateway.admin.model;

import com.ibm.rtc.gateway.admin.exception.InvalidCustomPropertyNameException;
import com.ibm.rtc.gateway.admin.exception.SaveException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/**
 * An RTC Server object.
 * This object represents an RTC server.
 * 
 */
public interface RTCServer extends Serializable {

    /** 
     * Set the uid to be assigned for this RTC server object.
     *  
     * @param uid the unique ID to assign this RTC server
	 *
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
        public void setUid( String uid ) throws RemoteException;

	/**
	 * Get the uid for this RTC server object.
	 *
	 * @return the uid of the RTC server name.
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
	public String getUid( ) throws RemoteException;

        /**
         * Set the name for this RTC server object.
         *
         * @param name the RTC server name.
         * @throws java.rmi.RemoteException Exception when dealing with remotable
         * configuration information
         */
        public void setName( String name ) throws RemoteException;

        /**
         * Get the name for this RTC server object.
         *
         * @return RTC server name.
         * @throws java.rmi.RemoteException Exception when dealing with remotable
         * configuration information
         */
        public String getName( ) throws RemoteException;

        /**
         * Set the port of the RTC server that is providing SIP register on behalf
         * of a gateway server.
         *
         * @param port the integer port number this RTC server is listening on
	 *
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
	 public void setPort( int port ) throws RemoteException;
        
	 /**
	  * Get the port of the RTC server that is providing SIP register on behalf
	  * of a gateway server.
	  *
	  * @return the integer port number this RTC server is listening on
         * @throws java.rmi.RemoteException Exception when dealing with remotable
         * configuration information
         */
	 public int getPort( ) throws RemoteException;

	/**
	 *  Sets the transport as TCP, TLS, or UDP.
	 *  
	 * @param transport The transport type the RTC server uses to register 
	 * with the gateway to provide service
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
        public void setTransport( Transport transport ) throws RemoteException;

	/**
	 * Gets the Transport that is associated with this RTC server object.
	 * 
	 * @return Transport The transport type the RTC server uses to register
	 * with the gateway to provide service
	 * 
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
	public Transport getTransport( ) throws RemoteException;
        
	/**
	 * Sets whether or not the RTC server is SIP proxy enabled.
	 * 
	 * @param sipProxy Set to true if the RTC server uses SIP proxy, otherwise
	 * set to false.
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
        public void setSipProxy( boolean sipProxy ) throws RemoteException;
        
	/**
	 * Gets whether or not the RTC server is SIP proxy enabled.
	 * 
	 * @return boolean If true, This is a SIP proxy enabled RTC server. 
	 * 
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not related to application
	 */
	public boolean isSipProxy( ) throws RemoteException;
	
	/**
	 * Sets the host name that is providing SIP register on behalf of the 
	 * gateway server. 
	 * 
	 * @param hostname The hostname of the RTC server
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
        public void setHostname( String hostname ) throws RemoteException; 

	/**
	 * Gets the host name that is providing SIP register on behalf of the 
	 * gateway server. 
	 * 
	 * @return String the hostname of the RTC server
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
        public String getHostname( ) throws RemoteException;	 
     
        /**
         * Sets the authentication alias that is used in the RTC server 
         * configuration. 
         * 
         * @param authAlias The authentication alias for the RTC server
         * @throws RemoteException tracks if there is a failure found in calling
         * this method that is not application-related
         */
        public void setAuthAlias( String authAlias ) throws RemoteException; 

        /**
         * Gets the authentication alias that is used in the RTC server 
         * configuration. 
         * 
         * @return String the authentication alias of the RTC server
         * @throws RemoteException tracks if there is a failure found in calling
         * this method that is not application-related
     	 */
        public String getAuthAlias( ) throws RemoteException;
        
	/**
	 * Add a CustomProperty to this RTC server object.
	 * @param cp the custom property to add to the RTC server configuration
	 * @throws RemoteException
	 */
	public void addCustomProperty( CustomProperty cp )
		throws RemoteException;
	
	/**
	 * Gets a list of custom properties added to this RTC server object.
	 * 
	 * @return the list of custom properties
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public List getCustomProperties( )
		throws RemoteException;
	
	/**
	 * Retrieve the CustomProperty for the RTC server configuration
	 * @param name the name of the custom property to retrieve
	 * @return the CustomProperty to the caller
	 * @throws RemoteException
	 * @throws InvalidCustomPropertyNameException
	 */
	public CustomProperty getCustomProperty( String name )
		throws RemoteException, InvalidCustomPropertyNameException;
		
	/**
	 * Remove a custom property from this RTC server object
         * 
         * @param name the name of the custom property to remove from the RTC
         * server instance
	 * @throws InvalidCustomPropertyNameException 
	 * If name is null or not found 
	 * in the list of known custom property names created 
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public void removeCustomProperty( String name ) 
		throws RemoteException, InvalidCustomPropertyNameException;
	
	/**
	 * Save this RTC server object.
         * 
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     * @throws SaveException tracks if a server-side problem has occurred
     * during the save
	 */
	public void save( ) throws RemoteException, SaveException;

}
