package com.ibm.rtc.gateway.admin.model;

import com.ibm.rtc.gateway.admin.exception.InvalidCustomPropertyNameException;
import com.ibm.rtc.gateway.admin.exception.InvalidDomainNameException;
import com.ibm.rtc.gateway.admin.exception.InvalidRTCServerUIDException;
import com.ibm.rtc.gateway.admin.exception.SaveException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/** 
 * A community represents a group of users serviced by a single server instance
 * of a specific protocol. Routes can be added to communities.
 *
 */
public interface Community extends Serializable{
  
    /**
     * Set the Universal ID of the community. If the uniqueness of this value is 
     * not validated during the save
     * operation, the community configuration may be unusable.
     * 
     * @param uid This is a String that is 
     * unique for all defined communities.
     * @throws RemoteException
     */
    public void setUid( String uid ) throws RemoteException;

	/**
	 * Returns the universally unique ID of the community
	 * 
	 * @return Returns the Universal ID of the community
	 * @throws RemoteException
	 */
    public String getUid( ) throws RemoteException;

    /**
     * Set the name of the community.  If the uniqueness of this value is not 
     * validated during the save operation, the community configuration may be
     * unusable.
     * 
     * @param name This is a name that is 
     * unique for all defined communities.
     * @throws RemoteException
     */
    public void setName( String name ) throws RemoteException;
    
    /**
     * Return the name of the community
     * 
     * @return Returns the name of the community.
     * @throws RemoteException 
     */
    public String getName( ) throws RemoteException; 
    
    /**
     * Gets a flag indicating whether this community is configured as internal
     * on this gateway instance.
     * 
     * @return true if this community is internal, otherwise false. 
     * @throws RemoteException
     */
    public boolean isInternal( ) throws RemoteException;
    
    /**
     * Set the internality of this community.
     *    
     * @param internal If true, this community is considered 
     * to be internal.
     * @throws RemoteException
     */
    public void setInternal( boolean internal ) throws RemoteException; 
    
    /**
     * Set whether this community is a clearingHouse community.
     * 
     * @param clearingHouse If true, this community is a clearingHouse community.
     * @throws RemoteException
     */
    public void setClearingHouse( boolean clearingHouse ) 
            throws RemoteException; 
    
    /**
     * Gets a flag indicating whether this community is a clearingHouse community
     * otherwise this call will return false. 
     * 
     * @return This call will return true if this community is a clearingHouse community otherwise, this call will return false.
     * 
     * @throws RemoteException
     */
    public boolean isClearingHouse( ) throws RemoteException;
    /** 
     * List of domains associated to this community.
     * 
     * @return This call will return a list of all the domain names associated
     * to this community.  
     * @throws RemoteException
     */
    public List getDomains( ) throws RemoteException;
    
    /** 
     * A comma delimited list of domains associated with this community.
     * This call is useful for retrieving all domains associated with this 
     * community as a single string.
     *  
     * @return Returns a comma delimited list of domains associated with this 
     * community
     * @throws RemoteException
     */
    public String getDomainsString( ) throws RemoteException;
    
    /** 
     * Set a comma delimited list of domains which reference the community.
     * This call is useful for setting all the domains associated with this 
     * community as a single call without removing each one individually. 
     * 
     * @param domains This can be a single (e.g. "domain.example")
     * or multiple values delimited by commas (e.g. "domain.example,mydomain.example")
     * @throws RemoteException
     */
    public void setDomainsString( String domains ) throws RemoteException;
    
    /**
     * Add a domain to the list of domains known for the community.<p>
     * 
     * Setting this property can be done individually for each domain by invoking
     * this method multiple times or via setDomainsString(String domains)
     * 
     * @param domain The domain to add to the domain list associated with this 
     * community.
     * @throws RemoteException
     */
    public void addDomain( String domain ) throws RemoteException;
    
    /**
     * Removes a domain from the list of domains associated with this community.
     * 
     * @param domain The domain to delete from the domain list for this
     * community
     * @throws com.ibm.rtc.gateway.admin.exception.InvalidDomainNameException 
     * Cannot delete the domain. Check that the domain exists for this community.
     * @throws RemoteException
     */
    public void removeDomain( String domain ) throws RemoteException, 
    		com.ibm.rtc.gateway.admin.exception.InvalidDomainNameException;
    
    /**
     * Associates a user created com.ibm.rtc.gateway.admin.model.CustomProperty 
     * with this community having name-value pairs.<p>
     * 
     * Name -value pairs can have unique names
     * but share the same value or have a unique name-value pair.
     * 
     * @param customproperty The custom property with 
     * a name-value pair.
     * @throws RemoteException
     */
    public void addCustomProperty( CustomProperty customproperty )
    	throws RemoteException;
    
    /**
     * Gets a list of the custom properties that have
     * been defined.
     * 
     * @return the list of custom properties
     * @throws RemoteException
     */
    public List getCustomProperties( ) 
        throws RemoteException;

    
    /**
     * Gets a custom property name and its associated value as defined by the 
     * name in this community object.
     * 
     * @param name This is the name of the defined value. Multiple calls to this
     * method can be used to retrieve additional values. 
     * @return Returns the name and value of the defined custom property
     * @throws com.ibm.rtc.gateway.admin.exception.
     * InvalidCustomPropertyNameException
     * Check to see if this name has been defined as a custom property.
     * @throws RemoteException
     */
    public CustomProperty getCustomProperty( String name ) 
    	throws RemoteException, InvalidCustomPropertyNameException;
    
    /**
     * Removes a custom property associated with this community with the
     * specified name.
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
     * Sets the protocol connector associated with this community
     * 
     * @param connector The connector defining the connection to this community
     * @throws RemoteException
     */
    public void setProtocolConnector( ProtocolConnector connector )
        throws RemoteException;
    
    /**
     * Gets the connector instance representing the protocol connector providing
     * access to the community.
     * 
     * @return The connector defining the connection to this community
     * @throws RemoteException
     */
    public ProtocolConnector getProtocolConnector( )
        throws RemoteException;
    
    /**
     * Gets an RTC server object associated with this community
     * 
     * @param uid The uid of a particular RTC server known to the community 
     * @return Returns the RTC server object 
     * @throws com.ibm.rtc.gateway.admin.exception.InvalidRTCServerUIDException 
     * Check to make sure the uid is not null 
     * @throws RemoteException
     */
    public RTCServer getRTCServer( String uid ) 
        throws RemoteException, InvalidRTCServerUIDException;
    
    /**
     * Get a listing of the RTC servers associated with this community that are 
     * configured in this instance.
     * 
     * @return This call will return a list of all the RTC servers 
     * associated with this community.  
     * @throws RemoteException
     */
    public List getRTCServers( ) throws RemoteException;
    
    /**
     * Add an RTC server object to this community
     *
     * @param rtcserver The instance of the RTC server object to be added 
     * @throws RemoteException
     */
    public void addRTCServer( RTCServer rtcserver ) 
            throws RemoteException;
    
    /** 
     * Remove an RTC server object associated with this community
     * 
     * @param uid The uid of the RTC server object to be removed
     * @throws com.ibm.rtc.gateway.admin.exception.InvalidRTCServerUIDException
     * Check to make sure the uid is not null 
     * @throws RemoteException
     */
    public void removeRTCServer( String uid ) 
            throws RemoteException, InvalidRTCServerUIDException;


    /**
     * Save the changes made to the configuration.
     * @throws RemoteException
     * @throws SaveException Unable to save the configuration.
     */
    public void save( ) throws RemoteException, SaveException;
}
