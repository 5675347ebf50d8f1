package com.ibm.rtc.gateway.admin.model;

import com.ibm.rtc.gateway.admin.exception.InvalidCustomPropertyNameException;
import com.ibm.rtc.gateway.admin.exception.SaveException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/**
 * A protocol connector defines a target server, e.g. an XMPP server, and 
 * holds the data needed when connecting to another protocol 
 * service. It is identified by a universal ID which is only validated during the 
 * save operation of the protocol connector.  
 */
public interface ProtocolConnector extends Serializable {
	
	/**
	 * Set the uid for this connector.
	 * The uid is the string used as the
	 * ID for storage in the lookup table.
	 *
	 * @param uid the String name of the connector
	 * @throws java.rmi.RemoteException Exception when dealing with remotable
	 * configuration information
	 */         
        public void setUid( String uid ) throws RemoteException;
              
	/** 
	 * Get the string uid of the protocol connector configuration object.
	 *
	 * @return the string uid of the protocol connector configuration object
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
        public String getUid ( ) throws RemoteException;

	/**
	 * Get the string name of the protocol connector configuration object.
	 *
	 * @return String represents the name of the connector. 
	 */
	public String getName() throws RemoteException;


	/**
	 * Set the string name of the protocol connector configuration object. This is separate from
	 * the uid, which is the key used for lookup, storage and deletion through the configuration
	 * manager. Changing the name therefore leaves references by uid intact, while changing the uid
	 * makes this a different connector. Like the other setters, the new value is only persisted
	 * when save() is called afterwards. The method throws java.rmi.RemoteException when dealing
	 * with remotable configuration information.
	 */
	public void setName ( String name ) throws RemoteException;
                
	/** 
	 * Set the protocol type of the protocol connector configuration object.
	 *
	 * @param protocol the protocol type of the protocol connector configuration object
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
	public void setProtocol( ProtocolType protocol ) throws RemoteException;
 
	/** 
	 * Get the protocol type of the protocol connector configuration object.
	 *
	 * @return the protocol type of the protocol connector configuration object
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
	public ProtocolType getProtocol( ) throws RemoteException;


	/** 
	 * Set the string class implementation name of the protocol connector 
	 * configuration object.
	 *
	 * @param implClass the name of the implementation class
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 * @throws ClassNotFoundException if the class cannot be found
	 */
        public void setImplClass( String implClass ) 
                throws RemoteException, ClassNotFoundException;
	

	/** 
	 * Get the string class implementation name of the protocol connector 
	 * configuration object.
	 *
	 * @return the string class implementation name of the protocol connector 
	 * configuration object
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
	public String getImplClass( ) throws RemoteException;


	/**
	 * Associates a user created CustomProperty with this protocol connector 
	 * having name-value pairs. Name-value pairs can have unique names
	 * but share the same value or have a unique name-value pair.
	 * 
	 * @param cp The configurable interface 
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
	public void addCustomProperty( CustomProperty cp )
		throws RemoteException;
    
	/**
	 * Gets a list of the custom properties that have
	 * been defined.
	 * 
	 * @return the list of custom properties
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
        public List getCustomProperties( ) 
                throws RemoteException;
	
	/**
	 * Gets the custom property associated to the defined name.
	 * 
	 * @param name This is the name of the defined value. 
	 * @return the custom property associated to the name.
	 * @throws InvalidCustomPropertyNameException if the associated custom property does not exists.
	 * @throws java.rmi.RemoteException Exception when dealing with remotable 
	 * configuration information
	 */
	public CustomProperty getCustomProperty( String name ) 
		throws RemoteException, InvalidCustomPropertyNameException;
                
	/**
	 * Removes a custom property CustomProperty associated with this protocol 
	 * connector with the specified name.
	 * 
	 * @param name Specifies which custom property to remove
	 * @throws com.ibm.rtc.gateway.admin.exception.
	 * InvalidCustomPropertyNameException
	 * Check to see if this name has been defined as a custom property.
	 * @throws RemoteException
	 */
	public void removeCustomProperty( String name ) 
		throws RemoteException, InvalidCustomPropertyNameException;


	/** 
     	 * Save the changes made to the protocol connector configuration.
     	 * 
     	 * @throws RemoteException
     	 * @throws SaveException
     	 */
        public void save( ) throws RemoteException, SaveException; 
}
