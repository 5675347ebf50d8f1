package com.ibm.rtc.gateway.admin.model;

import com.ibm.rtc.gateway.admin.exception.InvalidCommunityUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidDomainNameException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDListException;
import com.ibm.rtc.gateway.admin.exception.InvalidProtocolConnectorUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidRouteUIDException;
import com.ibm.rtc.gateway.admin.exception.SaveException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Manager for all configurables.   
 * It is a global configuration manager where all configurables are accessed via
 * the gateway. 
 */
public interface ConfigurationManager extends Serializable {

	/**
	 * Gets a list of domains that have been configured as "restricted". A 
	 * restricted domain may not be referenced by a community and vice-versa.
	 *
	 * @return the List of domains that are restricted from 
	 * being associated to communities
	 * @throws RemoteException
	 */
	public List getRestrictedDomains( )
		throws RemoteException;
	
	/**
	 * Adds a restricted domain to the list of restricted domains.<p>
	 * 
	 * Note: restricted domain may not be a current or future domain for 
	 * any defined community.
	 * 
	 * @param domain the domain to be restricted
	 * @throws RemoteException
	 */
	public void addRestrictedDomain( String domain ) 
		throws RemoteException;
	
    /**
     * Removes a domain from the list of restricted domains
     * 
     * @param domain the domain to be removed from the set of restricted domains
     * 
     * @throws RemoteException if there is a problem executing the remote method.
     * @throws InvalidDomainNameException if the domain specified is null or 
     * empty or not recognized.
     */
	public void deleteRestrictedDomain( String domain ) 
		throws RemoteException, InvalidDomainNameException;
	
	/**
	 * Returns a comma-delimited string representing all restricted domains. 
	 * Restricted domains may <em>not</em> be configured as a domain on any 
	 * community or subsequent 
	 * domains subsequently added to a community.
	 * 
	 * @return a comma-delimited string representing all restricted domains.
	 * @throws RemoteException
	 */
	public String getRestrictedDomainsString( ) 
		throws RemoteException;
	
	/**
	 * Set the restricted domains as a comma delimited string.  This 
	 * call will remove any previously defined restricted domains. This call 
	 * accepts a domain name or multiple domain names separated by a comma.<p> 
	 * 
	 * Note: A domain may not be a current 
	 * or future domain for any defined community.
	 * 
	 * @param domains A comma-separated list of domains (this can be a single
	 * domain or multiple domains separated by commas)
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 */
	public void setRestrictedDomainsString( String domains ) 
		throws RemoteException, IllegalArgumentException;
	
	/**
	 * Sets the maximum number of IM sessions allowed.<p>
	 * 
	 * <p> 
	 * Valid non-negative values range from 0 to infinity.
	 * 
	 * <p> 
	 * 0 means that zero number of im session slots will be
	 * allocated for <i>each</i> user
	 * in the im session AND that zero number of such im sessions will be permitted to be established 
	 * <i>at any one time</i>
	 * 
	 * @param count The maximum IM sessions allowed, >= 0
	 * @throws RemoteException
	 */
	public void setMaxIMSessions( int count ) 
		throws RemoteException;

	/**
	 * Get the configured maximum number of IM sessions allowed.
	 * Zero sessions means none can be established.<p>
	 * 
	 * <p> 
	 * 0 means that zero number of im session slots will be
	 * allocated for <i>each</i> user
	 * in the im session AND that zero number of such im sessions will be permitted to be established 
	 * <i>at any one time</i>
	 *  
	 * @return The current maximum number of IM sessions
	 * @throws RemoteException
	 */
	public int getMaxIMSessions( ) 
		throws RemoteException;
	
		
	/**
	 * Sets the maximum number of Presence sessions allowed.<p>
	 * 
	 * <p> 
	 * Valid non-negative values range from 0 to infinity.
	 * 
	 * <p> 
	 * 0 means that zero number of presence session slots will be
	 * allocated for <i>each</i> user
	 * in the presence session AND that zero number of such presence sessions will be permitted to be established 
	 * <i>at any one time</i>
	 * 
	 * @param count The maximum Presence sessions allowed, >= 0
	 * @throws RemoteException
	 */
	public void setMaxPresenceSessions( int count ) 
		throws RemoteException;

	/**
	 * Get the configured maximum number of Presence sessions allowed.
	 * Zero sessions means none can be established.<p>
	 * 
	 * <p> 
	 * 0 means that zero number of presence session slots will be
	 * allocated for <i>each</i> user
	 * in the presence session AND that zero number of such presence sessions will be permitted to be established 
	 * <i>at any one time</i>
	 *  
	 * @return The current maximum number of Presence sessions
	 * @throws RemoteException
	 */
	public int getMaxPresenceSessions( ) 
		throws RemoteException;
	
	/**
	 * Gets a list of protocol connectors defined across all communities.<p> 
	 * 
	 * Protocol connectors are defined at a global 
	 * level and can be reused wherever they need to be referenced. <p>
	 * 
	 * Each protocol connector has a unique uid that 
	 * can be used for retrieving and deleting the 
	 * connector.
	 * 
	 * @return List of uids of the protocol connectors that are defined globally.
	 * @throws RemoteException
	 */
	public List getProtocolConnectors( )
        throws RemoteException; 

	/**
	 * Gets a protocol connector configuration object by its uid.
	 * 
	 * @param uid the unique id for the protocol connector
	 * @return protocol connector by its uid
	 * @throws RemoteException
	 * @throws InvalidProtocolConnectorUIDException
	 */
	public ProtocolConnector getProtocolConnector( String uid ) 
		throws RemoteException, InvalidProtocolConnectorUIDException;

	
	/**
     * Gets a custom property uid associated to the defined name.   If there are multiple
     * uids associated to the defined name, only the first uid is returned.If no name has been 
     * defined then null is returned. 
     * 
     * @param rtcserverlist of uids defining the rtc servers
     * @param name This is the name of the defined value. 
     * @return the custom property uid associated to the name.
     * @throws IllegalArgumentException if the name 
     *         is null or empty  
     * @throws RemoteException
     */
	public String getCustomPropertyUidFromName( List rtcserverlist, String name )
        throws RemoteException, IllegalArgumentException;


	/**
	 * Adds a protocol connector to the set of protocol connectors that can be
	 * referenced across all communities. <p>
	 * 
	 * Protocol connectors are defined at a global 
	 * level and can be reused wherever they need to be referenced. <p>
	 * 
	 * After adding a protocol connector, save() must be called to save the 
	 * changes to the configuration.  If the protocol connector already exists,
	 * then the existing protocol connector is overwritten. The protocol 
	 * connector is uniquely identified by its uid. 
	 * 
	 * @param protocolconnector the protocol connector to add.
	 * @throws RemoteException
	 */
	public void addProtocolConnector( ProtocolConnector protocolconnector )
		throws RemoteException;

	/**
	 * Removes a protocol connector from the list of protocol connectors.
	 * After removing a protocol connector, save() must be called to update the 
	 * configuration.
	 * 
	 * @param uid of the unique ID of the protocol connector to remove.
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not related to application
	 * @throws InvalidProtocolConnectorUIDException tracks if the unique ID is
	 * invalid
	 */
	public void deleteProtocolConnector( String uid )
		throws RemoteException, InvalidProtocolConnectorUIDException;

	/**
	 * Gets a list of uids of routing table entries.
	 * 
	 * @return list of unique ids
	 * @throws RemoteException
	 */
	public List getRoutes( )
        throws RemoteException; 
		
	/**
	 * Get route.
	 * 
	 * @param uid route uid
	 * @return route
	 * @throws RemoteException
	 * @throws InvalidRouteUIDException
	 */
	public Route getRoute( String uid )
        throws RemoteException, InvalidRouteUIDException; 
		
	/**
	 * Add a route to the routing table.<p> 
	 * 
	 * Routes are uniquely identified
	 * by the community defined by a source and destination. <p>
	 * 
	 * Once a route has been added using addRoute(route), save() must be called 
	 * to save and commit the changes to the configuration. If the route exists, 
	 * the route is overwritten.
	 * 
	 * @param route the route to add.
	 * @throws RemoteException
	 */
	public void addRoute( Route route )
		throws RemoteException;

	/**
	 * Removes an entry in the routing table.
	 * After removing an entry from the routing table, save() must be called 
	 * to save and commit the changes to the configuration.
	 * 
	 * @param uid of the unique ID of the entry in the routing table to remove.
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not related to application
	 * @throws InvalidRouteUIDException tracks if the unique ID is
	 * invalid
	 */
	public void deleteRoute( String uid )
		throws RemoteException, InvalidRouteUIDException;

	/**
	 * Gets a list of uids of the communities. The uids are checked once at the 
	 * time the list is generated.  If a community is removed or subsequently 
	 * added, it will be reflected the next time 
	 * this method is invoked and the List is retrieved. <p>
	 * 
	 * Each community has a unique uid and once retrieved 
	 * from the configuration, it can be used for retrieving and deleting the 
	 * community by its uid.
	 *  
	 * @return List of community ids
	 * @throws RemoteException
	 */
	public List getCommunities( )
        throws RemoteException; 
	
	/**
	 * Gets a community by its uid.
	 * 
	 * @param uid unique id for the community
	 * @return community 
	 * @throws RemoteException
	 * @throws InvalidCommunityUIDException
	 */
	public Community getCommunity( String uid )
        throws RemoteException, InvalidCommunityUIDException;
		
	
	/**
	 * Adds a community to the list of communities.
	 * After adding a community, save() must be called to save the changes to the configuration.
	 * A community that is already defined with the same uid will be overwritten.
	 * 
	 * @param community a community to save.
	 * @throws RemoteException
	 */
	public void addCommunity( Community community )
		throws RemoteException;

	/**
	 * Removes a community from the list of communities.
	 * After removing a community, save() must be called to update the configuration.
	 * 
	 * @param uid of the unique ID of the community to remove.
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not related to application
	 * @throws InvalidCommunityUIDException tracks if the unique ID is
	 * invalid
	 */
	public void deleteCommunity( String uid )
		throws RemoteException, InvalidCommunityUIDException;

	
	/**
	 * Gets a list of message handlers.
	 * @return list the unique ids for the message handlers currently
	 * defined for the gateway instance
	 * @throws RemoteException
	 */
	public List getMessageHandlers( )
        throws RemoteException; 

	/**
	 * Get a message handler.
	 * 
	 * @param uid unique id
	 * @return message handler
	 * @throws RemoteException
	 * @throws InvalidMessageHandlerUIDException
	 */
	public MessageHandler getMessageHandler( String uid )
		throws RemoteException, InvalidMessageHandlerUIDException;

	/**
	 * Add a message handler to the list of message handlers.<p> 
	 * 
	 * Once a message handler has been added using addMessageHandler(messageHandler), save() must be called 
	 * to save and commit the changes to the configuration. If the message handler exists, 
	 * the message handler is overwritten.
	 * 
	 * @param messageHandler A message handler to be added
	 * @throws RemoteException tracks if there is a failure found in calling
	 */
	public void addMessageHandler( MessageHandler messageHandler )
		throws RemoteException;

	/**
	 * Removes a message handler from the list of available message handlers.
	 * After removing a message handler, save() must be called to update the 
	 * configuration.
	 * 
     * @param uid of the unique ID of the message handler to remove.
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not related to application
	 * @throws InvalidMessageHandlerUIDException tracks if the unique ID is
	 * invalid
	 */
	public void deleteMessageHandler( String uid )
		throws RemoteException, InvalidMessageHandlerUIDException;

	
    /**
     * Increase the priority (order) of a series of handlers by one unit. 
     * The priority will be increased by one number.
     * 
     * The Message-handlers whose priority is to be increased 
     * will be uniquely identified by uid. <p>
     * 
     * @param list A list of unique ids identifying the message handlers
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     * @throws InvalidMessageHandlerUIDException if the uid does not match any known message handler
     * @throws InvalidMessageHandlerUIDListException if the current UID list
     * is invalid
     */
    public void incrementMessageHandlerPriority( List list ) 
	throws RemoteException, InvalidMessageHandlerUIDException,
	InvalidMessageHandlerUIDListException, IndexOutOfBoundsException;

    /**
     * Decrease the priority (order) of a series of handlers by one unit. 
     * The priority will be decreased by one number.
     * 
     * The Message-handlers whose priority is to be decreased 
     * will be uniquely identified by uid. <p>
     * 
     * @param list A list of unique ids identifying the message handlers
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     * @throws InvalidMessageHandlerUIDException if the uid does not match any known message handler
     * @throws InvalidMessageHandlerUIDListException if the current UID list
     * is invalid
     */
    public void decrementMessageHandlerPriority( List list ) 
	throws RemoteException, InvalidMessageHandlerUIDException,
	InvalidMessageHandlerUIDListException, IndexOutOfBoundsException;

    /** 
     * Save the changes made to the configuration.
     * @throws RemoteException
     * @throws SaveException
     */
    public void save( )
        throws RemoteException, SaveException; 
    
    /**
     * Get a list of communities connected to this gateway instance.
     * 
     * @return the IDs of the communities that are currently 
     * associated to this gateway instance
     * @throws RemoteException
     */
    public List getConnectedCommunities( )
        throws RemoteException;
}
