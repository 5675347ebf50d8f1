package com.ibm.rtc.gateway.admin.mbean;

import com.ibm.rtc.gateway.admin.exception.InvalidCommunityUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidDomainNameException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDListException;
import com.ibm.rtc.gateway.admin.exception.InvalidProtocolConnectorUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidRTCServerUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidRouteUIDException;
import com.ibm.rtc.gateway.admin.exception.MessageHandlerNotFoundException;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.MessageHandler;
import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Route;
import com.ibm.websphere.wim.exception.WIMException;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Administrative MBean for the gateway configuration. Each kind of object (message handler,
 * community, RTC server, protocol connector, route) can be reached three ways: by model object, by
 * a Map of its fields (the JavaObj variants, for clients without the model classes), and by name
 * or uid with "key=value" property strings for scripts. Every method declares RemoteException
 * because calls may cross a JMX remote connection.
 */
public interface RTCAdminMbean extends RTCMBeanObjectUpdater {

	/**
	 * Returns the raw List of domain names; callers must cast the elements themselves.
	 */
	public List getRestrictedDomains() throws RemoteException;

	/**
	 * Adds a domain to the restricted list.
	 */
	public void addRestrictedDomain(String domain) throws RemoteException;

	/**
	 * Throws InvalidDomainNameException when the domain cannot be removed; adding declares no such
	 * check.
	 */
	public void deleteRestrictedDomain(String domain)
			throws RemoteException, InvalidDomainNameException;

	/**
	 * Sets the ceiling on concurrent instant messaging sessions. The interface puts no range on
	 * the value, so any check on zero or negative input is left to the implementation.
	 */
	public void setMaxIMSessions(int maxSessions) throws RemoteException;

	/**
	 * Returns the instant messaging session limit last set.
	 */
	public int getMaxIMSessions() throws RemoteException;

	/**
	 * Sets the ceiling on concurrent presence sessions; it is held apart from the instant
	 * messaging limit.
	 */
	public void setMaxPresenceSessions(int maxSessions) throws RemoteException;

	/**
	 * Returns the presence session limit last set.
	 */
	public int getMaxPresenceSessions() throws RemoteException;

	/**
	 * Returns the authentication alias names as an array, not a List as the other queries do.
	 */
	public String[] getAuthenticationAliases() throws RemoteException;

	/**
	 * Gets a message handler by uid. If uid is an empty string, it gets all
	 * message handlers.
	 * 
	 * @param messageHandlerUid
	 *            message handler uid or empty string
	 * @return a list of message handlers or single message handler
	 * @throws InvalidMessageHandlerUIDException
	 * @throws RemoteException
	 */
	public List getMessageHandler(String messageHandlerUid)
			throws InvalidMessageHandlerUIDException, RemoteException;

	/**
	 * Adds a message handler.
	 * 
	 * @param messageHandler
	 *            the message handler to be added
	 * @throws MessageHandlerNotFoundException
	 *             : could not find message handler line by name
	 */
	public void addMessageHandler(MessageHandler messageHandler)
			throws MessageHandlerNotFoundException, RemoteException;

	/**
	 * Adds a message handler.
	 * 
	 * @param messageHandlerObj
	 *            the message handler to be added
	 * @throws MessageHandlerNotFoundException
	 *             : could not find message handler line by name
	 */
	public void addMessageHandlerJavaObj(Map messageHandlerObj)
			throws MessageHandlerNotFoundException, RemoteException;

	/**
	 * Deletes a message handler.
	 * 
	 * @param messageHandlerUid
	 *            uid of the message handler
	 */
	public void deleteMessageHandler(String messageHandlerUid)
			throws InvalidMessageHandlerUIDException, RemoteException;

	/**
	 * Increments the priority of each message handler in messageHandlerUids by
	 * one. Processes messages handler uids in order, Processes none if the
	 * first message handler is already the highest proiority. Throws
	 * <code>IndexOutOfBoundsException</code> if second message handler in list
	 * is already the highest priority.
	 * 
	 * @param messageHandlerUids
	 * @throws InvalidMessageHandlerUIDListException
	 *             if list of message handlers passed in is not valid, no
	 *             priority change occurs
	 * @throws RemoteException
	 */
	public void incrementMessageHandlerPriority(List messageHandlerUids)
			throws RemoteException, InvalidMessageHandlerUIDException,
			InvalidMessageHandlerUIDListException, IndexOutOfBoundsException;

	/**
	 * Decrements the priority of each message handler in messageHandlerUids by
	 * one. Processes messages handler uids in reverse order, Processes none if
	 * the first message handler is already the lowest proiority. Throws
	 * <code>IndexOutOfBoundsException</code> if second to the last message
	 * handler in list is already the lowest priority.
	 * 
	 * @param messageHandlerUids
	 * @throws InvalidMessageHandlerUIDListException
	 *             if list of message handlers passed in is not valid, no
	 *             priority change occurs
	 * @throws RemoteException
	 */
	public void decrementMessageHandlerPriority(List messageHandlerUids)
			throws RemoteException, InvalidMessageHandlerUIDException,
			InvalidMessageHandlerUIDListException, IndexOutOfBoundsException;

	/**
	 * Gets a community by uid. If uid is an empty string, it gets all
	 * communities.
	 * 
	 * @param communityUid
	 *            uid of a community, or empty string
	 * @return a list of communities or a single community
	 * @throws InvalidCommunityUIDException
	 */
	public List getCommunity(String communityUid)
			throws InvalidCommunityUIDException, RemoteException;

	/**
	 * adds a community
	 * 
	 * @param community
	 *            the community to be added
	 */
	public void addCommunity(Community community) throws RemoteException;

	/**
	 * adds a community
	 * 
	 * @param communityObj
	 *            the community to be added
	 */
	public void addCommunityJavaObj(Map communityObj) throws RemoteException;

	/**
	 * Deletes a community
	 * 
	 * @param communityUid
	 *            uid of the community
	 */
	public void deleteCommunity(String communityUid)
			throws InvalidCommunityUIDException, RemoteException;

	/**
	 * Gets rtc servers by uid. If uid is an empty string, it gets all
	 * rtcservers for a community.
	 * 
	 * @param communityUid
	 *            uid of a community.
	 * @param connectedCommmunity
	 *            : if true, the method is for rtc server to connect directly to
	 *            the community.
	 * @param rtcServerUid
	 *            uid of an rtcserver or empty string
	 * @return a list of rtcservers or a single rtcserver
	 * @throws InvalidCommunityUIDException
	 * @throws InvalidRTCServerUIDException
	 */
	public List getRTCServer(String communityUid, boolean connectedCommmunity,
			String rtcServerUid) throws RemoteException,
			InvalidCommunityUIDException, InvalidRTCServerUIDException;

	/**
	 * Adds a rtcserver for a given community
	 * 
	 * @param communityUid
	 *            uid of a community.
	 * @param connectedCommmunity
	 *            : if true, the method is for rtc server to connect directly to
	 *            the community.
	 * @param rtcServer
	 *            the rtc server to be added.
	 * @throws InvalidCommunityUIDException
	 */
	public void addRTCServer(String communityUid, boolean connectedCommmunity,
			RTCServer rtcServer) throws RemoteException,
			InvalidCommunityUIDException;

	/**
	 * Adds a rtcserver for a given community
	 * 
	 * @param communityUid
	 *            uid of a community.
	 * @param connectedCommmunity
	 *            : if true, the method is for rtc server to connect directly to
	 *            the community.
	 * @param rtcServerObj
	 *            the rtc server to be added.
	 */
	public void addRTCServerJavaObj(String communityUid,
			boolean connectedCommmunity, Map rtcServerObj)
			throws RemoteException;

	/**
	 * Deletes a rtcserver for a given community
	 * 
	 * @param communityUid
	 *            uid of a community.
	 * @param connectedCommmunity
	 *            : if true, the method is for rtc server to connect directly to
	 *            the community.
	 * @param rtcServerUid
	 *            uid of rtc server to be deleted
	 * @throws InvalidCommunityUIDException
	 */
	public void deleteRTCServer(String communityUid,
			boolean connectedCommmunity, String rtcServerUid)
			throws InvalidCommunityUIDException, InvalidRTCServerUIDException,
			RemoteException;

	/**
	 * Gets a protocol connector by uid. If uid is an empty string, it gets all
	 * protocols connectors.
	 * 
	 * @param protocolConnectorUid
	 *            uid of a protocolconnector or empty string
	 * @throws InvalidProtocolConnectorUIDException
	 * @return a list of protocolconnectors or a single protocolconnector
	 */
	public List getProtocolConnector(String protocolConnectorUid)
			throws InvalidProtocolConnectorUIDException, RemoteException;

	/**
	 * Adds a protocol connector
	 * 
	 * @param protocolConnector
	 *            the protocol connector to be added
	 */
	public void addProtocolConnector(ProtocolConnector protocolConnector)
			throws RemoteException;

	/**
	 * Adds a protocol connector
	 * 
	 * @param protocolConnectorObj
	 *            the protocol connector to be added
	 */
	public void addProtocolConnectorJavaObj(Map protocolConnectorObj)
			throws RemoteException;

	/**
	 * Deletes a protocol connector
	 * 
	 * @param protocolConnectorUid
	 *            uid of the protocol connector to be deleted
	 * @throws InvalidProtocolConnectorUIDException
	 */
	public void deleteProtocolConnector(String protocolConnectorUid)
			throws InvalidProtocolConnectorUIDException, RemoteException;

	/**
	 * Gets a route by uid. If uid is an empty string, it gets all routes.
	 * 
	 * @param routeUid
	 *            empty String or uid of a route
	 * @throws InvalidRouteUIDException
	 * @return a list of routes or a single route
	 */
	public List getRoute(String routeUid) throws InvalidRouteUIDException,
			RemoteException;

	/**
	 * Adds a route
	 * 
	 * @param route
	 *            the route to be added
	 */
	public void addRoute(Route route) throws RemoteException;

	/**
	 * Adds a route
	 * 
	 * @param routeObj
	 *            the route to be added
	 */
	public void addRouteJavaObj(Map routeObj) throws RemoteException;

	/**
	 * Deletes a route
	 * 
	 * @param routeUid
	 *            uid of a route
	 * @throws InvalidRouteUIDException
	 */
	public void deleteRoute(String routeUid) throws InvalidRouteUIDException,
			RemoteException;

	/**
	 * Gets the list of message handlers of this community. If name is an empty
	 * string, then it returns an array of names of all the message handlers
	 * defined in this community.
	 * 
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 * 
	 * @return a list of message handlers
	 */
	public List getMessageHandlerList(String name)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets the list of message handlers of this community. If uid is an empty
	 * string, then it returns an array of uids of all the message handlers
	 * defined in this community.
	 * 
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 * 
	 * @return a list of message handlers
	 */
	public List getMessageHandlerListByUid(String uid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Adds a new message handler to a community. Throws IllegalArgumentException
	 * if the name does not conform to the following restrictions: must not be null,
	 * must not contain any white spaces in this parameter, must not have the
	 * same name as an existing message handlers.
	 * 
	 * @param name
	 *            which must not be null or be empty.
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void newMessageHandler(String name) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Sets the attributes of a message handler. If the handler does not exist
	 * in the community, it creates one. Throws IllegalArgumentException if the
	 * name does not conform to the following restrictions: must not be null,
	 * must not contain any white spaces in this parameter, must not have the
	 * same name as an existing message handlers. If properties is not null, it
	 * must be a valid handler. It must not contain spaces or commas (,) between
	 * the key and the value.
	 * 
	 * @param name
	 *            which must not be null or be empty.
	 * @param properties
	 *            must be in the format "key=value". Multiple values of the same
	 *            key can be added by using comma (,) to separate the value
	 *            items.
	 * 
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void setMessageHandlerProperties(String name, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Sets the attributes of a message handler. If the handler does not exist
	 * in the community, it creates one. Throws IllegalArgumentException if the
	 * uid does not conform to the following restrictions: must not be null, and
	 * it must be an existing handler. If properties is not null, it must be a
	 * valid handler. It must not contain spaces or commas (,) between the key
	 * and the value.
	 * 
	 * @param uid
	 *            which must not be null or be empty.
	 * @param properties
	 *            must be in the format "key=value". Multiple values of the same
	 *            key can be added by using comma (,) to separate the value
	 *            items.
	 * 
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void setMessageHandlerPropertiesByUid(String uid, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a message handler. If the handler does not exist in the
	 * community, nothing is removed. Throws IllegalArgumentException when the
	 * name must not be null.
	 * 
	 * @param name
	 *            of the handler which must not be null.
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void removeMessageHandler(String name)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a message handler. If the handler does not exist in the
	 * community, nothing is removed. Throws IllegalArgumentException when the
	 * uid must not be null.
	 * 
	 * @param uid
	 *            of the handler which must not be null.
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void removeMessageHandlerByUid(String uid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Increment the priority of a list of message handlers. The priority is
	 * incremented in the order listed in the list. Throws
	 * IndexOutOfBoundsException if the priority of the second handler is same
	 * as the first one, and nothing is incremented at all. The list must not be
	 * null or have null elements and must be message handlers that exist.
	 * 
	 * @param uids
	 *            must not be null.
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void incrMessageHandlersPriorityByUid(String[] uids)
			throws RemoteException, IllegalArgumentException,
			IndexOutOfBoundsException;

	/**
	 * Decrement the priority of a list of message handlers. The priority is
	 * decremented in the order listed in the list. Throws
	 * IndexOutOfBoundsException if the priority of the last second handler is
	 * same as the last one, and nothing is decremented at all. The list must
	 * not be null or have null elements and must be message handlers that
	 * exist.
	 * 
	 * @param uids
	 *            must not be null.
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void decrMessageHandlersPriorityByUid(String[] uids)
			throws RemoteException, IllegalArgumentException,
			IndexOutOfBoundsException;

	/**
	 * Increment the priority of a list of message handlers. The priority is
	 * incremented in the order listed in the list. Throws
	 * IndexOutOfBoundsException if the priority of the second handler is same
	 * as the first one, and nothing is incremented at all. The list must not be
	 * null or have null elements and must be message handlers that exist.
	 * 
	 * @param names
	 *            must not be null.
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void incrMessageHandlersPriority(String[] names)
			throws RemoteException, IllegalArgumentException;

	/**
	 * Decrement the priority of a list of message handlers. The priority is
	 * decremented in the order listed in the list. Throws
	 * IndexOutOfBoundsException if the priority of the last second handler is
	 * same as the last one, and nothing is decremented at all. The list must
	 * not be null or have null elements and must be message handlers that
	 * exist.
	 * 
	 * @param names
	 *            must not be null.
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void decrMessageHandlersPriority(String[] names)
			throws RemoteException, IllegalArgumentException;

	/**
	 * Gets name of this local community configured in Web Admin.
	 * 
	 * @return name of this community
	 * @throws RemoteException 
	 */
	public String getLocalCommunityName() throws RemoteException;

	/**
	 * Gets uid of this local community configured in Web Admin.
	 * 
	 * @return uid of this community
	 * @throws RemoteException 
	 */
	public String getLocalCommunityUid() throws RemoteException;

	/**
	 * Gets a list of communities with local name. If name is an empty string, returns all of the
	 * communities and this local community.
	 * 
	 * @param name
	 * @return a list of communities with local name
	 * @throws IllegalArgumentException
	 * @throws RemoteException 
	 */
	public List getCommunityList(String name) throws IllegalArgumentException, RemoteException;

	/**
	 * Gets a list of communities with uid. If uid is an empty string, returns all of the
	 * communities and this local community.
	 * 
	 * @param uid
	 * @return a list of communities with local uid
	 * @throws IllegalArgumentException
	 * @throws RemoteException 
	 */
	public List getCommunityListByUid(String uid) throws IllegalArgumentException, RemoteException;

	/**
	 * Adds a new community
	 * 
	 * @param name
	 *            the name of the community
	 * @throws IllegalArgumentException
	 *             : if the community name is null, is empty, or includes any
	 *             spaces, or is duplicate with an existing community name
	 */
	public void newCommunity(String name) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Sets the attribute of a community. If the community does not exist, it bcomes a new community
	 * 
	 * @param name
	 *            the name of the community
	 * @param properties
	 *            community's attributes
	 * @throws IllegalArgumentException
	 *             : if the community name is null, or is empty, or includes any
	 *             spaces, or has invalid format of any properties
	 */
	public void setCommunityProperties(String name, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Sets the attribute of a community. If the community does not exist, it bcomes a new community
	 * 
	 * @param uid
	 *            the uid of the community
	 * @param properties
	 *            community's attributes
	 * @throws IllegalArgumentException
	 *             : if the community uid is null, is empty, or has invalid format of any properties
	 */
	public void setCommuniyPropertiesByUid(String uid, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a community
	 * 
	 * @param name
	 *            name of the community
	 * @throws IllegalArgumentException
	 *             : if the community name is null, is empty, or includes any
	 *             spaces
	 */
	public void removeCommunity(String name) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Removes a community
	 * 
	 * @param uid
	 *            uid of the community
	 * @throws IllegalArgumentException
	 *             : if the uid is null, is empty;
	 */
	public void removeCommunityByUid(String uid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Adds a RTCServer
	 * 
	 * @param parentCommunityName
	 *            name of parent community
	 * @param directRoute
	 *            true if direct route RTC Server
	 * @param rtcServerName
	 *            name of RTC Server
	 * @throws IllegalArgumentException
	 */
	public void newRTCServer(String parentCommunityName, boolean directRoute,
			String rtcServerName)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Adds a RTCServer
	 * 
	 * @param parentCommunityUid
	 *            name of parent community uid
	 * @param rtcServerUid
	 * @throws IllegalArgumentException
	 */
	public void newRTCServerByUid(String parentCommunityUid,
			boolean directRoute, String rtcServerUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets a list of RTCServer names for a community
	 * 
	 * @param parentCommunityName
	 *            name of community RTC Server connects to
	 * @param directRoute
	 *            true if community RTC server connects to is a direct route
	 * @param rtcServerName
	 *            name of RTC Server
	 * @return a list of RTC servers with given name
	 * @throws IllegalArgumentException
	 * @throws RemoteException 
	 */
	public List getRTCServerList(String parentCommunityName,
			boolean directRoute, String rtcServerName)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets a list of RTCServer uids for a community
	 * 
	 * @param parentCommunityUid
	 *            uid of community RTC Server connects to
	 * @param directRoute
	 *            true if community RTC server connects to is a direct route
	 * @param rtcServerUid
	 *            uid of RTC Server
	 * @return a list of RTC servers with uid
	 * @throws IllegalArgumentException
	 * @throws RemoteException 
	 */
	public List getRTCServerListByUid(String parentCommunityUid,
			boolean directRoute, String rtcServerUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Sets the attribute of a RTC server. If the RTC server does not exist, it becomes a new RTC server.
	 * 
	 * @param parentCommunityName
	 *            name of community RTC Server
	 * @param directRoute
	 *            true if community RTC server connects to is a direct route
	 * @param rtcServerName
	 *            name of RTC Server
	 * @param properties
	 *            RTC server's attributes
	 * @throws IllegalArgumentException
	 *             : if the RTC server name is null, is empty, or includes any
	 *             spaces, or has invalid format of any properties
	 */
	public void setRTCServerProperties(String parentCommunityName,
			boolean directRoute, String rtcServerName, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Sets the attribute of a RTC server. If the RTC server does not exist, it becomes a new RTC server.
	 * 
	 * @param parentCommunityUid
	 *            uid of community RTC Server
	 * @param rtcServerUid
	 *            uid of RTC Server
	 * @param properties
	 *            RTC server's attributes
	 * @throws IllegalArgumentException
	 *             : if the RTC server uid is null, is empty, or has invalid format of any properties
	 */
	public void setRTCServerPropertiesByUid(String parentCommunityUid,
			boolean directRoute, String rtcServerUid, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Sets the primary RTC server attribute of a community.
	 * 
	 * @param parentCommunityName
	 *            name of community RTC Server
	 * @param properties
	 *            RTC server's attributes
	 * @throws IllegalArgumentException
	 *             : if the RTC server uid is null, is empty, or has invalid format of any properties
	 */
	public void setPrimaryRTCServerProperties(String parentCommunityName,
			String properties) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Sets the primary RTC server attribute of a community.
	 * 
	 * @param parentCommunityUid
	 *            uid of community RTC Server
	 * @param properties
	 *            RTC server's attributes
	 * @throws IllegalArgumentException
	 *             : if the RTC server uid is null, is empty, or has invalid format of any properties
	 */
	public void setPrimaryRTCServerPropertiesByUid(String parentCommunityUid,
			String properties) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Removes a RTC server from a community
	 * 
	 * @param parentCommunityName
	 *            name of community RTC Server
	 * @param directRoute
	 *            true if community RTC server connects to is a direct route
	 * @param rtcServerName
	 *            name of RTC Server
	 * @throws IllegalArgumentException
	 */
	public void removeRTCServer(String parentCommunityName,
			boolean directRoute, String rtcServerName)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a RTC server from a community
	 * 
	 * @param parentCommunityUid
	 *            uid of community RTC Server
	 * @param directRoute
	 *            true if community RTC server connects to is a direct route
	 * @param rtcServerUid
	 *            uid of RTC Server
	 * @throws IllegalArgumentException
	 */
	public void removeRTCServerByUid(String parentCommunityUid,
			boolean directRoute, String rtcServerUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets the list of protocol connectors of this community. If it is empty
	 * String then returns all the protocol connectors defined in this
	 * community.
	 * 
	 * @param name
	 *            name of a protocol connector or empty string
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 * @return a list of protocol connectors
	 */
	public List getProtocolConnectorList(String name)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets the list of protocol connectors of this community. If it is empty
	 * String then returns all the protocol connectors defined in this
	 * community.
	 * 
	 * @param uid
	 *            uid of a protocol connector or empty string
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 * 
	 * @return a list of protocol connectors
	 */
	public List getProtocolConnectorListByUid(String uid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Adds a new protocol connector to a community. Throws
	 * IllegalArgumentException if the name does not conform to the following
	 * restrictions: must not be null, must not contain any white spaces in this
	 * parameter, must not have the same name as an existing community.
	 * 
	 * @param name
	 *            which must not be null or be empty.
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void newProtocolConnector(String name)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Sets the attributes of a protocol connector. If the connector does not
	 * exist in the community, it creates one. Throws IllegalArgumentException
	 * if the name does not conform to the following restrictions: must not be
	 * null, must not contain any white spaces in this parameter, must not have
	 * the same name as an existing protocol connector. If properties is not
	 * null, it must be a valid handler. It must not contain spaces or commas
	 * (,) between the key and the value.
	 * 
	 * @param name
	 *            which must not be null or be empty.
	 * @param properties
	 *            must be in the format "key=value". Multiple values of the same
	 *            key can be added by using comma (,) to separate the value
	 *            items.
	 * 
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void setProtocolConnectorProperties(String name, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Sets the attributes of a protocol connector. If the connector does not
	 * exist in the community, it creates one. Throws IllegalArgumentException
	 * if the uid does not conform to the following restrictions: must not be
	 * null, must not contain any white spaces in this parameter, must not have
		 * the same name as an existing protocol connector. If properties is not
	 * null, it must be a valid handler. It must not contain spaces or commas
	 * (,) between the key and the value.
	 * 
	 * @param uid
	 *            which must not be null or be empty.
	 * @param properties
	 *            must be in the format "key=value". Multiple values of the same
	 *            key can be added by using comma (,) to separate the value
	 *            items.
	 * 
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void setProtocolConnectorPropertiesByUid(String uid,
			String properties) throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a protocol connector. If the connector does not exist in the
	 * community, nothing is removed.
	 * 
	 * @param name
	 *            of the connector which must not be null.
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void removeProtocolConnector(String name)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a protocol connector. If the connector does not exist in the
	 * community, nothing is removed.
	 * 
	 * @param uid
	 *            of the connector which must not be null.
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public void removeProtocolConnectorByUid(String uid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets the list of routes of this community. if it is empty String then
	 * returns all the routes defined in this community.
	 * 
	 * @param name
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 * @return a list of routes
	 */
	public List getRouteList(String name) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Get a route from two communities
	 * 
	 * @param firstCommunityName
	 *            name of one community in this route
	 * @param secondCommunityName
	 *            name of the other community in this route
	 * @return a route
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public Map getRouteByCommunities(String firstCommunityName,
			String secondCommunityName) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Get a route from two communities
	 * 
	 * @param firstCommunityUid
	 *            uid of one community in this route
	 * @param secondCommunityUid
	 *            uid of the other community in this route
	 * @return a route
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 */
	public Map getRouteByCommunityUids(String firstCommunityUid,
			String secondCommunityUid) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Adds a new route between two communities
	 * 
	 * @param name
	 *            the name of the route, which must be in the format
	 *            "CommunityName1/CommunityName2"
	 * @throws IllegalArgumentException
	 *             : if the route name does not follow the format, or has spaces
	 *             in any parts
	 */
	public void newRoute(String name) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Sets the attribute of a route. If the route does not exist, it becomes a new route
	 * 
	 * @param name
	 *            the name of the route, which must be in the format
	 *            "CommunityName1/CommunityName2"
	 * @param properties
	 *            route's attributes
	 * @throws IllegalArgumentException
	 *             : if the route name does not follow the format, or has spaces
	 *             in any parts, or has invalid format of any properties
	 */
	public void setRouteProperties(String name, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Sets the attribute of a route. If the route does not exist, it becomes a new route
	 * 
	 * @param firstCommunityName
	 *            name of the first community
	 * @param secondCommunityName
	 *            name of the second community
	 * @param properties
	 *            route's attributes
	 * @throws IllegalArgumentException
	 *             : if the route name does not follow the format, or has spaces
	 *             in any parts, or has invalid format of any properties
	 */
	public void setRoutePropertiesByCommunities(String firstCommunityName,
			String secondCommunityName, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Sets the attribute of a route. If the route does not exist, it becomes a new route
	 * 
	 * @param firstCommunityUid
	 *            uid of the first community
	 * @param secondCommunityUid
	 *            uid of the second community
	 * @param properties
	 *            route's attributes
	 * @throws IllegalArgumentException
	 *             : if the route uid does not follow the format, or has invalid format of any properties
	 */
	public void setRoutePropertiesByCommunityUids(String firstCommunityUid,
			String secondCommunityUid, String properties)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a route
	 * 
	 * @param name
	 *            name of the route
	 * @throws IllegalArgumentException
	 *             : if the route name does not follow the format, or has spaces
	 *             in any parts
	 */
	public void removeRoute(String name) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Removes a route
	 * 
	 * @param firstCommunityName
	 *            name of the first community
	 * @param secondCommunityName
	 *            name of the second community
	 * @throws IllegalArgumentException
	 */
	public void removeRouteByCommunities(String firstCommunityName,
			String secondCommunityName) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Removes a route
	 * 
	 * @param firstCommunityUid
	 *            uid of the first community
	 * @param secondCommunityUid
	 *            uid of the second community
	 * @throws IllegalArgumentException
	 */
	public void removeRouteByCommunityUids(String firstCommunityUid,
			String secondCommunityUid) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Gets a list of user names or user uids by communities.
	 * 
	 * @param communityName1
	 * @param communityName2
	 * @param startIndex
	 *            the starting index to retrieve
	 * @param count
	 *            the number of items to retrieve
	 * @return a list of user names or user uids
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 */
	public List getUsersByCommunities(String communityName1,
			String communityName2, int confirmationState, int startIndex,
			int count) throws IllegalArgumentException,
			IndexOutOfBoundsException, RemoteException;

	/**
	 * Add a user name or user uid by communities.
	 * 
	 * @param communityName1
	 * @param communityName2
	 * @param confirmationState
	 * @param useOrGrouprID
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 */
	public void addUserByCommunities(String communityName1,
			String communityName2, int confirmationState, String useOrGrouprID)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Remove a user name or user uid by communities.
	 * 
	 * @param communityName1
	 * @param communityName2
	 * @param confirmationState
	 * @param userOrGroupUid
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 */
	public void removeUserByCommunities(String communityName1,
			String communityName2, int confirmationState, String userOrGroupUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets the number of users by communities.
	 * 
	 * @param communityName1
	 * @param communityName2
	 * @param confirmationState
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 */
	public int getNumOfUsersByCommunities(String communityName1,
			String communityName2, int confirmationState)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets a list of group names or group uids by communities.
	 * 
	 * @param communityName1
	 * @param communityName2
	 * @param startIndex
	 * @param numOfGroupsToFetch
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 */
	public List getGroupsByCommunities(String communityName1,
			String communityName2, int confirmationState, int startIndex,
			int numOfGroupsToFetch) throws IllegalArgumentException,
			IndexOutOfBoundsException, RemoteException;

	/**
	 * Add a group name or group uid by communities.
	 * 
	 * @param communityName1
	 * @param communityName2
	 * @param confirmationState
	 * @param groupUid
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 */
	public void addGroupByCommunities(String communityName1,
			String communityName2, int confirmationState, String groupUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Remove a group name or group uid by communities.
	 * 
	 * @param communityName1
	 * @param communityName2
	 * @param confirmationState
	 * @param groupUid
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 */
	public void removeGroupByCommunities(String communityName1,
			String communityName2, int confirmationState, String groupUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets the number of groups by communities.
	 * 
	 * @param communityName1
	 * @param communityName2
	 * @param confirmationState
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 */
	public int getNumOfGroupsByCommunities(String communityName1,
			String communityName2, int confirmationState)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets a list of user uids by community uids.
	 * 
	 * @param uid1
	 * @param uid2
	 * @param startIndex
	 *            the starting index to retrieve
	 * @param count
	 *            the number of items to retrieve
	 * @return a list of user uids
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 */
	public List getUsersByCommunityUids(String uid1, String uid2,
			int confirmationState, int startIndex, int count)
			throws IllegalArgumentException, IndexOutOfBoundsException,
			RemoteException;

	/**
	 * Adds a user to the pair of communities named by uid1 and uid2. confirmationState picks which
	 * list the user goes into and should match the value given to getUsersByCommunityUids when
	 * reading it back.
	 */
	public void addUserByCommunityUids(String uid1, String uid2,
			int confirmationState, String userUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a user or group id from the uid pair under the given confirmationState; it is the
	 * uid form of removeUserByCommunities.
	 */
	public void removeUserByCommunityUids(String uid1, String uid2,
			int confirmationState, String userOrGroupUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Counts the users under the uid pair and confirmationState. Use it with
	 * getUsersByCommunityUids to bound startIndex and count; for example, with 25 users and pages
	 * of 10, start at 0, 10 and 20.
	 */
	public int getNumOfUsersByCommunityUids(String uid1, String uid2,
			int confirmationState) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Gets a list of group uids by community uids.
	 * 
	 * @param uid1
	 * @param uid2
	 * @param startIndex
	 * @param numOfGroupsToFetch
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 */
	public List getGroupsByCommunityUids(String uid1, String uid2,
			int confirmationState, int startIndex, int numOfGroupsToFetch)
			throws IllegalArgumentException, IndexOutOfBoundsException,
			RemoteException;

	/**
	 * Adds a group to the uid pair under confirmationState; it pairs with
	 * getGroupsByCommunityUids.
	 */
	public void addGroupByCommunityUids(String uid1, String uid2,
			int confirmationState, String groupUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a group from the uid pair under confirmationState.
	 */
	public void removeGroupByCommunityUids(String uid1, String uid2,
			int confirmationState, String groupUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Counts the groups under the uid pair, to bound startIndex when paging through
	 * getGroupsByCommunityUids.
	 */
	public int getNumOfGroupsByCommunityUids(String uid1, String uid2,
			int confirmationState) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Gets a list of user uids by community uids and group uids.
	 * 
	 * @param uidParent
	 * @param uidChild
	 * @param startIndex
	 *            the starting index to retrieve
	 * @param count
	 *            the number of items to retrieve
	 * @return a list of user uids
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 */
	public List getUsers(String uidParent, String uidChild,
			int confirmationState, int startIndex, int count)
			throws IllegalArgumentException, IndexOutOfBoundsException,
			RemoteException;

	/**
	 * Adds a user under a parent and child uid, which may be a community and a group as in
	 * getUsers, using the same confirmationState as the read.
	 */
	public void addUser(String uidParent, String uidChild,
			int confirmationState, String userUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a user or group id under the parent and child uid pair.
	 */
	public void removeUser(String uidParent, String uidChild,
			int confirmationState, String userOrGroupUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Counts the users under the parent and child pair, for paging through getUsers.
	 */
	public int getNumOfUsers(String uidParent, String uidChild,
			int confirmationState) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Gets a list of group uids by community uids.
	 * 
	 * @param uidParent
	 * @param uidChild
	 * @param startIndex
	 * @param numOfGroupsToFetch
	 * @throws RemoteException
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 */
	public List getGroups(String uidParent, String uidChild,
			int confirmationState, int startIndex, int numOfGroupsToFetch)
			throws IllegalArgumentException, IndexOutOfBoundsException,
			RemoteException;

	/**
	 * Adds a group under the parent and child uid pair.
	 */
	public void addGroup(String uidParent, String uidChild,
			int confirmationState, String groupUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Removes a group under the parent and child uid pair.
	 */
	public void removeGroup(String uidParent, String uidChild,
			int confirmationState, String groupUid)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Counts the groups under the parent and child pair, for paging through getGroups.
	 */
	public int getNumOfGroups(String uidParent, String uidChild,
			int confirmationState) throws IllegalArgumentException,
			RemoteException;

	/**
	 * Looks a user id up in the user registry by email address; WIMException carries errors from
	 * that registry.
	 */
	public String getUserIDByEmailAddress(String address) throws WIMException,
			RemoteException;

	/**
	 * Takes an array of registry ids and returns a Map of person properties; the key layout is set
	 * by the implementation.
	 */
	public Map getPersonPropertiesByVMMID(String[] vmmId) throws WIMException,
			RemoteException;

	/**
	 * Group version of getPersonPropertiesByVMMID, taking the same array of ids.
	 */
	public Map getGroupPropertiesByVMMID(String[] vmmId) throws WIMException,
			RemoteException;

	/**
	 * Get, recursively or non-recursively, the ids of the groups the user is
	 * directly a member of or is an indirect member of through recursive
	 * membership
	 * 
	 * @param userId
	 * @param recursive
	 * @return
	 * @throws WIMException
	 * @throws RemoteException
	 */
	public List getListGroupsOfUser(String userId, boolean recursive)
			throws WIMException, RemoteException;

	/**
	 * Do linked to Federation search. Get users based on search expression
	 * 
	 * @param personPropertyType
	 * @param searchExpression
	 * @param maxCount
	 * @return
	 * @throws RemoteException
	 * @throws WIMException
	 */
	public List getPersonPropertiesBySearchExp(int personPropertyType,
			String searchExpression, int maxCount) throws RemoteException,
			WIMException;

	/**
	 * The Map must name an existing protocol connector; IllegalArgumentException reports one that
	 * is malformed or unknown. It is the Map form of updateProtocolConnector.
	 */
	public void updateProtocolConnectorJavaObj(Map protocolConnectorObj)
			throws RemoteException, IllegalArgumentException;

	/**
	 * Map form of updateRoute; it throws IllegalArgumentException in place of
	 * InvalidRouteUIDException.
	 */
	public void updateRouteJavaObj(Map routeObj) throws RemoteException,
			IllegalArgumentException;

	/**
	 * Map form of updateCommunity; it throws IllegalArgumentException in place of
	 * InvalidCommunityUIDException.
	 */
	public void updateCommunityJavaObj(Map communityObj)
			throws RemoteException, IllegalArgumentException;

	/**
	 * connectedCommunity selects the same directly connected server list as the
	 * connectedCommmunity flag on addRTCServer, so both must be given the same value for one
	 * server.
	 */
	public void updateRTCServerJavaObj(String communityUid,
			boolean connectedCommunity, Map rtcServerObj)
			throws RemoteException, IllegalArgumentException;

	/**
	 * Map form of updateMessageHandler; it throws IllegalArgumentException in place of
	 * InvalidMessageHandlerUIDException.
	 */
	public void updateMessageHandlerJavaObj(Map messageHandlerObj)
			throws RemoteException, IllegalArgumentException;

	/**
	 * Returns the communities this gateway is connected to as a raw List.
	 */
	public List getConnectedCommunities() throws RemoteException;

}
