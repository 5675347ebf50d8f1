package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.exception.InvalidCommunityUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidDomainNameException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDListException;
import com.ibm.rtc.gateway.admin.exception.InvalidProtocolConnectorUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidRTCServerUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidRouteUIDException;
import com.ibm.rtc.gateway.admin.mbean.JMXRemotable;
import com.ibm.rtc.gateway.admin.mbean.RTCMBeanObjectUpdater;
import com.ibm.rtc.gateway.admin.mbean.RTCMBeanScriptHelper;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ConfigurationManager;
import com.ibm.rtc.gateway.admin.model.CustomProperty;
import com.ibm.rtc.gateway.admin.model.MessageHandler;
import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Route;
import com.ibm.rtc.gateway.admin.util.AdminUtil;
import com.ibm.rtc.gateway.core.CoreManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This model contains the configuration data for the RTC Gateway.
 */
public class ConfigurationManagerImpl extends JMXRemotableSupport implements ConfigurationManager, RTCMBeanObjectUpdater, RTCMBeanScriptHelper {
    
	/**
	 * Fixed so that serialized instances of this class remain compatible across builds as long as
	 * this value is unchanged.
	 */
	private static final long serialVersionUID = -2023402260760564737L;

	/**
	 * Each list stays null until its getter first runs, and is then registered as a sub-element to
	 * save. The lookup and delete methods test for null so that they do not create a list just to
	 * report a missing identifier.
	 */
	protected List communities;
    protected List connectors;
    protected List messageHandlers;
    protected List restrictedDomains;
    protected List routes;
    
	/**
	 * -1 is the value until a setter runs. Nothing in this class checks the range of either limit.
	 */
	int maxImSessions = -1;
	int maxPresenceSessions = -1;
	
	/**
     * Add a domain name to the restricted domains list.
     * @param domainName The domain name to restrict.
	 * @throws RemoteException 
     */
    public void addRestrictedDomain(String domainName) throws RemoteException {
        // Duplicates are ignored, so the list holds each domain name at most once.
        if(!getRestrictedDomains().contains(domainName)) {
            getRestrictedDomains().add(domainName);
        }
    }
    
    /**
     * Get the list of restricted domains, creating it on first use.
     * @return A list of domain names.
     * @throws RemoteException 
     */
    public List getRestrictedDomains() throws RemoteException {
    	if(restrictedDomains == null) {
    		restrictedDomains = createRemotableList();
    		addSubElement2Save((JMXRemotable)restrictedDomains);
    	}
    	return restrictedDomains;
    }
    
    /**
     * Delete a restricted domain from the list.
     * @param domainName The domain name to remove.
     * @throws InvalidDomainNameException The domain name is not in the list.
     */
    public void deleteRestrictedDomain(String domainName) throws RemoteException, InvalidDomainNameException {
        // A null list or an unknown name both throw, so a delete never creates the list.
        if(restrictedDomains != null && restrictedDomains.contains(domainName)) {
            restrictedDomains.remove(domainName);
        } else {
        	throw new InvalidDomainNameException(domainName);
        }
    }

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.model.ConfigurationManager#setRestrictedDomainsString(java.lang.String)
	 */
	public void setRestrictedDomainsString(String domainList) throws RemoteException, IllegalArgumentException {
		// Both the additions and the deletions are computed against the current list before either
		// loop runs. Adding goes through addRestrictedDomain, so duplicates are skipped.
		List oldDomains = getRestrictedDomains();
		List toDel = new ArrayList(oldDomains.size());
		List toAdd = new ArrayList();
		AdminUtil.resolveDomainListUpdates(domainList, oldDomains, toAdd, toDel);

		for(int i=0; i<toAdd.size(); i++) {
			addRestrictedDomain((String)toAdd.get(i));
		}
		
		for(int i=0; i<toDel.size(); i++) {
			deleteRestrictedDomain((String)toDel.get(i));
		}
		// Saves this object once after all the changes instead of once per domain.
		saveSelf();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.model.ConfigurationManager#getRestrictedDomainsString()
	 */
	public String getRestrictedDomainsString() throws RemoteException {
		return AdminUtil.concatDomainList(getRestrictedDomains()).toString();
	}
    	
    /**
     * Set the maximum number of IM sessions allowed on the gateway.
     * @param maxIMUsers The maximum number of IM sessions.
     */
    public void setMaxIMSessions(int maxIMUsers) throws RemoteException {
    	maxImSessions = maxIMUsers;
    }

	public int getMaxIMSessions() throws RemoteException {
		return maxImSessions;
	}

	public int getMaxPresenceSessions() throws RemoteException {
		return maxPresenceSessions;
	}

	public void setMaxPresenceSessions(int maxPresenceSessions) throws RemoteException {
		this.maxPresenceSessions = maxPresenceSessions;
	}

    /**
     * Get the protocol connectors stored in the configuration.
     * @return A collection of ProtocolConnector objects.
     */
    public List getProtocolConnectors() throws RemoteException {
    	if(connectors == null) {
    		connectors = createRemotableList();
    		addSubElement2Save((JMXRemotable)connectors);
    	}
    	return connectors;
    }
    
    /**
     * Get a connector given it's identifier string.
     * @param uid The connector identifier string
     * @return The ProtocolConnector object that matches the supplied identifier string.
     * @throws InvalidProtocolConnectorUIDException The supplied identifier string is not a valid protocol connector identifier string.
	 * @throws RemoteException 
     */
    public ProtocolConnector getProtocolConnector(String uid) throws RemoteException, InvalidProtocolConnectorUIDException {
        if(connectors != null && uid != null) {
            for (Iterator i = connectors.iterator(); i.hasNext();) {
                ProtocolConnector conn = (ProtocolConnector) i.next();
                if(uid.equals(conn.getUid())) return conn;
            }
        }
        throw new InvalidProtocolConnectorUIDException(uid);
    }
    
    /**
     * Add a connector to the configuration
     * @param connector The connector to add
     * @throws RemoteException 
     */
    public void addProtocolConnector(ProtocolConnector connector) throws RemoteException {
        getProtocolConnectors().add(connector);
    }
    
    /**
     * Remove a connector from the configuration given its's identifier string
     * @param uid The identifier string for the connector to remove
     * @throws InvalidProtocolConnectorUIDException
     * @throws RemoteException 
     */
    public void deleteProtocolConnector(String uid) throws RemoteException, InvalidProtocolConnectorUIDException {
        if(connectors != null && uid != null) {
            for(int i=0; i<connectors.size(); i++) {
                if(uid.equals(((ProtocolConnector)connectors.get(i)).getUid())){
                    connectors.remove(i);
                    return;
                }
            }
        }
        throw new InvalidProtocolConnectorUIDException(uid);
    }

    /**
     * Get a list of routes stored in the configuration.
     * @return A collection of Route objects.
     * @throws RemoteException 
     */
    public List getRoutes() throws RemoteException {
    	if(routes == null) {
    		routes = createRemotableList();
    		addSubElement2Save((JMXRemotable)routes);
    	}
    	return routes;
    }
    
    /**
     * Get a route specified by it's uid.
     * @param uid The route identifier string.
     * @return The route object that matches this identifier.
     * @throws InvalidRouteUIDException Supplied identifier string is not a valid route identifier string.
     * @throws RemoteException 
     */
    public Route getRoute(String uid) throws RemoteException {
        if(routes != null && uid != null) {
            for (int i=0; i<routes.size(); i++) {
                Route r = (Route) routes.get(i);
                if(uid.equals(r.getUid())) {
                    return r;
                }
            }
        }
        throw new InvalidRouteUIDException(uid);
    }
    
    /**
     * Add a new route to the configuration
     * @param route The route to add.
	 * @throws RemoteException 
     */
    public void addRoute(Route route) throws RemoteException {
        getRoutes().add(route);
    }
    
    /**
     * Delete a route based on it's idenfier string
     * @param uid The identifier string for the route to remove.
     * @throws InvalidRouteUIDException Supplied identifier string is not a valid route identifier string.
     * @throws RemoteException 
     */
    public void deleteRoute(String uid) throws RemoteException {
        if(routes != null && uid != null) {
            for(int i=0; i<routes.size(); i++) {
                if(uid.equals(((Route)routes.get(i)).getUid())) {
                    routes.remove(i);
                    return;
                }
            }
        }
        throw new InvalidRouteUIDException(uid);
    }
    
    /**
     * Get the list of communities (instant messaging and presence networks) stored in the configuration. 
     * @return A collection of Community objects.
     * @throws RemoteException 
     */
    public List getCommunities() throws RemoteException {
    	if(communities == null) {
    		communities = createRemotableList();
    		addSubElement2Save((JMXRemotable)communities);
    	}
        return communities;
    }
    
    /**
     * Get a community given it's identifier string
     * @param uid The identifier string for the community to retrieve
     * @return The Community object that matches this identifier.
     * @throws InvalidCommunityUIDException Supplied identifier string is not a valid community identifier string.
     * @throws RemoteException 
     */
    public Community getCommunity(String uid) throws RemoteException, InvalidCommunityUIDException {
        if(communities != null && uid != null) {
            for(int i=0; i<communities.size(); i++) {
                Community comm = (Community) communities.get(i);
                if(uid.equals(comm.getUid())) return comm;
            }
        }
        throw new InvalidCommunityUIDException(uid);
    }
    
    /**
     * Add a new community to the configuration
     * @param community The community to add.
     * @throws RemoteException 
     */
    public void addCommunity(Community community) throws RemoteException {
    	// Swaps the connector carried by the community for the configured connector with the same
    	// uid, so the community refers to the stored instance. An unknown uid is rethrown as a
    	// RemoteException, and in that case the community is not added.
    	ProtocolConnector connector = community.getProtocolConnector();
    	if(connector != null) {
    		try {
				community.setProtocolConnector(getProtocolConnector(connector.getUid()));
			} catch (InvalidProtocolConnectorUIDException e) {
				throw new RemoteException(e.getLocalizedMessage(), e);
			}
    	}
        getCommunities().add(community);
        // Saved as an addCommunity operation that carries the whole community, not as an update of
        // its own (the server gives the new community its uid).
        addOperation("addCommunity", new Object[] { community }, new String[] { Community.class.getName() });
        ((JMXRemotableSupportLite) community).getSaveSelfFlag().setSaveSelf(false);
    }
    
    /**
     * Delete a community from the configuration based on it's identifier string
     * @param uid The identifier string for the community to remove.
     * @throws InvalidCommunityUIDException Supplied identifier string is not a valid community identifier string.
     * @throws RemoteException 
     */
    public void deleteCommunity(String uid) throws RemoteException, InvalidCommunityUIDException {
        if (communities != null && uid != null) {
            for (int i=0; i<communities.size(); i++) {
                if (uid.equals(((Community)communities.get(i)).getUid())) {
                    communities.remove(i);
                    addOperation("deleteCommunity", new Object[] { uid }, new String[] { String.class.getName() });
                    return;
                }
            }
        }
        throw new InvalidCommunityUIDException(uid);
    }
    
    /**
     * Get a list of message handlers stored in the configuration.
     * @return A collection of MessageHandler objects
     * @throws RemoteException 
     */
    public List getMessageHandlers() throws RemoteException {
    	if(messageHandlers == null) {
    		messageHandlers = createRemotableList();
    		addSubElement2Save((JMXRemotable)messageHandlers);
    	}
    	return messageHandlers;
    }
    
    /**
     * Get a message handler based on it's identifier string
     * @param uid The identifier string which any returned message handler must match.
     * @return The message handler that matches the supplied identifier.
     * @throws InvalidMessageHandlerUIDException Supplied identifier string is not a valid message handler identifier string.
     * @throws RemoteException 
     */
    public MessageHandler getMessageHandler(String uid) throws RemoteException, InvalidMessageHandlerUIDException {
        if(messageHandlers != null && uid != null) {
            for(int i=0; i<messageHandlers.size(); i++) {
                MessageHandler mh = (MessageHandler) messageHandlers.get(i);
                if(uid.equals(mh.getUid())) {
                    return mh;
                }
            }
        }
        throw new InvalidMessageHandlerUIDException(uid);
    }
    
    /**
     * Adds a new message handler to the configuration.
     * @param messageHandler The message handler to add.
     * @throws RemoteException 
     */
    public void addMessageHandler(MessageHandler messageHandler) throws RemoteException {
        getMessageHandlers().add(messageHandler);
    }
    
    /**
     * Deletes a message handler from the configuration based on it's supplied identifier string.
     * @param uid The identifier string for the message handler to delete.
     * @throws InvalidMessageHandlerUIDException Supplied identifier string is not a valid message handler identifier string.
     * @throws RemoteException 
     */
    public void deleteMessageHandler(String uid) throws RemoteException, InvalidMessageHandlerUIDException {
        if (messageHandlers != null && uid != null) {
            for (int i=0; i<messageHandlers.size(); i++) {
                if(uid.equals(((MessageHandler)messageHandlers.get(i)).getUid())) {
                    messageHandlers.remove(i);
                    return;
                }
            }
        }
        throw new InvalidMessageHandlerUIDException(uid);
    }
    
    /**
     * Lower the priority (order) of the supplied message handlers.
     * @param messageHandlerIdentifiers The list of message handler identifier strings that should 
     *  have their order updated.  If an identifier does not match an existing message handler,
     *  the operation is not performed.
     * @throws RemoteException 
     * @throws InvalidMessageHandlerUIDException One ore more of the message handler identifier strings
     *  in messageHandlerIdentifiers are invalid and do not match existing message handlers.
     * @throws InvalidMessageHandlerUIDListException
     * @throws IndexOutOfBoundsException
     */
    public void decrementMessageHandlerPriority(List messageHandlerIdentifiers) throws RemoteException, InvalidMessageHandlerUIDException, InvalidMessageHandlerUIDListException, IndexOutOfBoundsException {
        // mhOrders has one slot per existing handler. mhUidOrders has one slot per requested
        // identifier, and buildPriorityLists fills both arrays in place.
        int[] mhOrders = new int[getMessageHandlers().size()];
        int[] mhUidOrders = new int[messageHandlerIdentifiers.size()];
        buildPriorityLists(messageHandlerIdentifiers, mhOrders, mhUidOrders);
        int[] newPriorities = AdminUtil.decrementMHPriorities(mhOrders, mhUidOrders);
        List messageHandlerList = getMessageHandlers();
        // newPriorities is indexed like the handler list. A value from 0 up to Integer.MAX_VALUE -
        // 1 is an index into mhOrders whose order that handler takes. A negative value or
        // Integer.MAX_VALUE means the handler keeps its order.
        for (int i=0; i<newPriorities.length; i++) {
            if(newPriorities[i] > -1 && newPriorities[i] < Integer.MAX_VALUE){
                ((MessageHandler)messageHandlerList.get(i)).setOrder(mhOrders[newPriorities[i]]);
            } // Else nothing to do for that mh.
        }
    }
    
    /**
     * Raises the priority (order) of the supplied message handlers.
     * @param messageHandlerIdentifiers The list of message handler identifier strings that should 
     *  have their order updated.  If an identifier does not match an existing message handler,
     *  the operation is not performed.
     * @throws RemoteException 
     * @throws InvalidMessageHandlerUIDException One ore more of the message handler identifier strings
     *  in messageHandlerIdentifiers are invalid and do not match existing message handlers.
     * @throws InvalidMessageHandlerUIDListException
     * @throws IndexOutOfBoundsException
     */
    public void incrementMessageHandlerPriority(List messageHandlerIdentifiers) throws RemoteException, InvalidMessageHandlerUIDException, InvalidMessageHandlerUIDListException, IndexOutOfBoundsException {
        // Mirrors decrementMessageHandlerPriority, differing only in the AdminUtil call that
        // computes the new positions.
        int[] mhOrders = new int[getMessageHandlers().size()];
        int[] mhUidOrders = new int[messageHandlerIdentifiers.size()];
        buildPriorityLists(messageHandlerIdentifiers, mhOrders, mhUidOrders);
        int[] newPriorities = AdminUtil.incrementMHPriorities(mhOrders, mhUidOrders);
        List messageHandlerList = getMessageHandlers();
        for (int i=0; i<newPriorities.length; i++) {
            if(newPriorities[i] > -1 && newPriorities[i] < Integer.MAX_VALUE){
                ((MessageHandler)messageHandlerList.get(i)).setOrder(mhOrders[newPriorities[i]]);
            } // Else nothing to do for that mh.
        }        
    }
    
    /**
     * Copies each handler's order into mhOrders by list position, and each requested identifier's
     * order into mhUidOrders by its position in messageHandlerIdentifiers. For example, with
     * handlers [A order 3, B order 5] and identifiers [B], mhOrders becomes [3, 5] and mhUidOrders
     * becomes [5].
     */
    private void buildPriorityLists(List messageHandlerIdentifiers, int[] mhOrders, int[] mhUidOrders) throws InvalidMessageHandlerUIDException, RemoteException  {
        List mhList = getMessageHandlers();
        // -1 marks an identifier that has no match yet. The check below relies on this sentinel,
        // so a handler whose own order is negative is also reported as unknown.
        Arrays.fill(mhUidOrders, -1);
        for (int i=0; i<mhList.size(); i++) {
            MessageHandler mh = (MessageHandler)mhList.get(i);
            mhOrders[i] = mh.getOrder();
            int pos = -1;
            if(mh.getUid() != null) {
                // indexOf finds only the first occurrence, so if an identifier is listed twice its
                // later slot keeps -1 and causes a throw.
                pos = messageHandlerIdentifiers.indexOf(mh.getUid());
            }
            if(pos > -1) {
                mhUidOrders[pos] = mh.getOrder();
            }
        }
        
        // Verify we got values for all of the UIDs.
        for (int i=0; i<mhUidOrders.length; i++) {
            if(mhUidOrders[i] < 0) {
                throw new InvalidMessageHandlerUIDException((String)messageHandlerIdentifiers.get(i));
            }
        }
    }

    /** (non-Javadoc)
     * @see ConfigurationManager#updateProtocolConnector(com.ibm.rtc.gateway.admin.model.ProtocolConnector)
     */
    public void updateProtocolConnector(ProtocolConnector connector) throws RemoteException, InvalidProtocolConnectorUIDException {
    	// If connectors has never been created, replaceObject returns false and this throws, the
    	// same as for an identifier that is not found.
    	if(replaceObject(connectors, connector) == false) {
    		throw new InvalidProtocolConnectorUIDException(connector.getUid());
    	}
    }
    
    /** (non-Javadoc)
     * @see ConfigurationManager#updateRoute(com.ibm.rtc.gateway.admin.model.Route)
     */
    public void updateRoute(Route route) throws RemoteException, InvalidRouteUIDException {
    	if(replaceObject(routes, route) == false) {
    		throw new InvalidRouteUIDException(route.getUid());
    	}
    }
    
    /** (non-Javadoc)
     * @see ConfigurationManager#updateCommunity(com.ibm.rtc.gateway.admin.model.Community)
     */
    public void updateCommunity(Community community) throws RemoteException, InvalidCommunityUIDException {
    	if(replaceObject(communities, community) == false) {
    		throw new InvalidCommunityUIDException(community.getUid());
    	}
    }    
    
    /**
     * Used to update an RTC server on a community.
     * @param communityUid - String identifier of the community on which to update the RTC Server.
     * @param isLocal - not used.
     * @param server - RTCServer object identifying the RTC Server to update.
     * @throws InvalidCommunityUIDException
     * @throws RemoteException 
     * @throws InvalidRTCServerUIDException The server is not configured on the community.
     */
    public void updateRTCServer(final String communityUid, final boolean isLocal, RTCServer server) throws RemoteException, InvalidCommunityUIDException, InvalidRTCServerUIDException {
    	// Throws InvalidCommunityUIDException before any server lookup happens when the community
    	// is unknown.
    	Community community = getCommunity(communityUid);
    	List servers = community.getRTCServers();
    	if(replaceObject(servers, server) == false) {
    		throw new InvalidRTCServerUIDException(server.getUid());
    	}
    }
    
    /**
     * Delete the RTC Server from the community on which it is configured.
     * @param communityUid - String identifier of community on which to delete the RTC Server
     * @param isLocal - not used.
     * @param uid - String identifier of the RTC Server to remove.
     * @throws InvalidCommunityUIDException
     * @throws InvalidRTCServerUIDException
     */
    public void deleteRTCServer(final String communityUid, final boolean isLocal, final String uid) throws InvalidCommunityUIDException, InvalidRTCServerUIDException, RemoteException {
    	Community community = getCommunity(communityUid);
    	community.removeRTCServer(uid);
    }
   
    /**
     * Add a new RTC Server to a community.
     * @param communityUid - String identifier of the RTC Server community.
     * @param isLocal - not used.
     * @param server - The new RTC Server to add to the configuration.
     * @throws com.ibm.rtc.gateway.admin.exception.InvalidCommunityUIDException
     */
    public void addRTCServer(final String communityUid, final boolean isLocal, RTCServer server) throws RemoteException, InvalidCommunityUIDException {
    	Community community = getCommunity(communityUid);
    	community.addRTCServer(server);
    }
    
    /** (non-Javadoc)
     * @see ConfigurationManager#updateMessageHandler(com.ibm.rtc.gateway.admin.model.MessageHandler)
     */
    public void updateMessageHandler(MessageHandler messageHandler) throws RemoteException, InvalidMessageHandlerUIDException {
    	if(replaceObject(messageHandlers, messageHandler) == false) {
    		throw new InvalidMessageHandlerUIDException(messageHandler.getUid());
    	}
    }

    /**
     * This class won't be saved.
     */
    protected Operation getSelfSaveOperation() {
    	// A null operation means this object writes nothing itself. Only the sub-element lists
    	// registered by the getters are saved.
    	return null;
    }

    /**
     * Factory for coming up with Lists with the right classes in them.
     * @return List for use when supporting serialization to remote clients.
     */
    protected List createRemotableList() {
    	// Returns a JMXRemotableList so that the cast to JMXRemotable in each list getter
    	// succeeds. An override must keep returning a JMXRemotable list.
    	return new JMXRemotableList();
    }
    
    /**
     * Replaces the element that has the same uid, keeping its position, and returns true. It
     * returns false for a null list, an object that is not CustomPropertiesSupport, a null or
     * empty uid, or no match. Removing first and then calling add(int, Object) makes the list pass
     * its remotable flag to the new element.
     */
    private boolean replaceObject(List list, Object object) {
    	if(list != null && object instanceof CustomPropertiesSupport) {
    		CustomPropertiesSupport newObj = (CustomPropertiesSupport)object;
    		String objUid = newObj.getUid();
    		if(objUid != null && objUid.length() > 0) {
    			for(int i=0; i<list.size(); i++) {
    				CustomPropertiesSupport oldObj = (CustomPropertiesSupport) list.get(i);
    				if(objUid.equals(oldObj.getUid())) {
    					list.remove(i);
    					list.add(i, object);
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }

	public String getProtocolConnectorUidFromName(String pcName) throws RemoteException, IllegalArgumentException {
		List pcList = getProtocolConnectors();
		if(pcName != null) {
			for(int i=0; i<pcList.size(); i++) {
				ProtocolConnector pc = (ProtocolConnector)pcList.get(i);
				if(pcName.equals(pc.getName())) {
					return pc.getUid();
				}
			}
		}
		throw new IllegalArgumentException(pcName);
	}

	public String getCommunityUidFromName(String communityName) throws RemoteException, IllegalArgumentException {
		List communities = getCommunities();
		if(communityName != null) {
			for(int i=0; i<communities.size(); i++) {
				Community community = (Community)communities.get(i);
				if(communityName.equals(community.getName())) {
					return community.getUid();
				}
			}
		}
		throw new IllegalArgumentException(communityName);
	}

	public String getMessageHandlerUidFromName(String mhName) throws RemoteException, IllegalArgumentException {
		List mhList = getMessageHandlers();
		if(mhName != null) {
			for(int i=0; i<mhList.size(); i++) {
				MessageHandler mh = (MessageHandler)mhList.get(i);
				if(mhName.equals(mh.getName())) {
					return mh.getUid();
				}
			}
		}
		throw new IllegalArgumentException(mhName);
	}

	public String getCustomPropertyUidFromName(List propList, String propName) throws RemoteException, IllegalArgumentException {
		if(propList != null && propName != null) {
			for(int i=0; i<propList.size(); i++) {
				CustomProperty cp = (CustomProperty)propList.get(i);
				// Compares cp.getName() against propName, so a property with a null name throws
				// NullPointerException.
				if(cp.getName().equals(propName)) {
					return cp.getUid();
				}
			}
		}
		throw new IllegalArgumentException(propName);
	}

	public String getRTCServerUidFromName(String communityUid, boolean isLocal, String rtcServerName) throws RemoteException, IllegalArgumentException {
    	Community community = getCommunity(communityUid);
		List rtcServers = community.getRTCServers();
		if(rtcServerName != null) {
			for(int i=0; i<rtcServers.size(); i++) {
				RTCServer server = (RTCServer)rtcServers.get(i);
				if(rtcServerName.equals(server.getName())) {
					return server.getUid();
				}
			}
		}
		throw new IllegalArgumentException(rtcServerName);
	}

	/**
	 * Neither uid is checked for null, so a null sourceUid throws NullPointerException once a
	 * route exists. If nothing matches, the IllegalArgumentException has no message.
	 */
	public String getRouteUidFromCommunityUids(String sourceUid, String destinationUid)	throws RemoteException, IllegalArgumentException {
		List routes = getRoutes();
		for(int i=0; i<routes.size(); i++) {
			Route route = (Route)routes.get(i);
			if(sourceUid.equals(route.getSource().getUid()) && destinationUid.equals(route.getDestination().getUid())) {
				return route.getUid();
			}
		}
		throw new IllegalArgumentException();
	}

	public String getLocalCommunityName() throws RemoteException {
		return getLocalCommunity(true);
	}
	
	public String getLocalCommunityUid() throws RemoteException {
		return getLocalCommunity(false);
	}

	/**
	 * Returns the first community marked internal, or null if there is none. bGetName chooses
	 * between its name and its uid.
	 */
	public String getLocalCommunity(boolean bGetName) throws RemoteException {
        List communities = getCommunities();
        for(int i=0; i<communities.size(); i++) {
			Community community = (Community)communities.get(i);
            if(community.isInternal()) {
            	return bGetName ? community.getName() : community.getUid();
            }
        }
        return null;
	}

	public String getClearingHouseCommunityUid() throws RemoteException {
		return getClearingHouseCommunity(false);
	}

	public String getClearingHouseCommunityName() throws RemoteException {
		return getClearingHouseCommunity(true);
	}

	/**
	 * Returns the first clearing-house community, or null if there is none. bGetName chooses
	 * between its name and its uid.
	 */
	public String getClearingHouseCommunity(boolean bGetName) throws RemoteException {
        List communities = getCommunities();
        for(int i=0; i<communities.size(); i++) {
			Community community = (Community)communities.get(i);
            if(community.isClearingHouse()) {
            	return bGetName ? community.getName() : community.getUid();
            }
        }
        return null;
	}

	/**
	 * Copies the core's available communities into a new list. Each element is cast to String, so
	 * any other type throws ClassCastException.
	 */
	public List getConnectedCommunities() {
		Collection communities = CoreManager.getInstance().getAvailableCommunities();
		List commList = new ArrayList();
		Iterator it = communities.iterator();
		while(it.hasNext()) {
			commList.add((String)it.next());
		}
		return commList;
	}
}
