/*
 * Reads and updates WebSphere configuration for the XMPP gateway through the ConfigService and
 * AdminService. It covers a server's XMPP endpoints (host and port), the cell custom properties
 * that name the proxy, active cluster members and the local node and server names. A single
 * instance is built by create(): the constructor ensures a config service exists and registers the
 * proxy property names, then createLocalAppServer caches a description of the local server. The
 * port and host getters log configuration failures and fall back to defaults: 5271, 5269, or the
 * local domain from DNSUtil. The internal port is cached after its first successful read.
 */
package com.ibm.rtc.gateway.xmpp.util;

import com.ibm.rtc.gateway.xmpp.packet.AppServer;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.wlm.ClusterMemberData;
import com.ibm.ws.management.wlm.Cluster;
import com.ibm.wsspi.cluster.ClusterServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Utility class for getting WebSphere Configuration.
 */
public class WASConfigServiceUtility {

	private static String _className = WASConfigServiceUtility.class.getName();
	private static final Logger _logger = Logger.getLogger(_className,
			"com.ibm.rtc.gateway.xmpp.util.util");

	/**
	 * Supplies the localized text for the cluster-not-found error in getClusterData.
	 */
	private static ResourceBundle _messages = ResourceBundle.getBundle("com.ibm.rtc.gateway.xmpp.util.util");
	/**
	 * Stays null until create() has run, so getInstance returns null before then.
	 */
	private static WASConfigServiceUtility _instance;
	/**
	 * Endpoint names looked up in a server's index entries by getXMPPEndPoints.
	 */
	public static final String XMPP_SERVER_ADDRESS = "XMPP_SERVER_ADDRESS";
	public static final String XMPP_INTERNAL_PORT = "XMPP_INTERNAL_PORT";
	/**
	 * Names of cell custom properties, read back by getXMPPProxyProperties.
	 */
	public static final String XMPP_PROXY_SERVERNAME = "XMPP_PROXY_SERVERNAME";
	public static final String XMPP_PROXY_NODENAME = "XMPP_PROXY_NODENAME";
	public static final String STGW_CLUSTER_NAME = "STGW_CLUSTER_NAME";

	/**
	 * Names of the cell custom properties returned by getXMPPProxyProperties.
	 */
	private final Set<String> configProperties = new HashSet<String>();

	// cached internal port, 0 until read from the configuration
	private int internalPort;


	public static WASConfigServiceUtility getInstance() {
		return _instance;
	}
	
	/**
	 * Synchronized so that concurrent first calls build one instance; later calls change nothing.
	 * _instance is assigned before createLocalAppServer runs, so for that short time
	 * getLocalAppServer on it still returns null.
	 */
	public static synchronized void create() {
		if (_instance == null) {
			_instance = new WASConfigServiceUtility();
			_instance.createLocalAppServer();
		}
	}

	/**
	 * readConfigService runs first so that a config service exists for every later lookup; init
	 * then fills the property name filter.
	 */
	protected WASConfigServiceUtility() {
		readConfigService();
		init();
		
	}
	
	protected void readConfigService() {

		// create a local config service if none is available
        if (ConfigServiceFactory.getConfigService() == null) {
            Properties props = new Properties();
            // Asks the factory for a local, in-process config service.
            props.put("location", "local");
            try {
                ConfigServiceFactory.createConfigService(true, props);
            } catch (AdminException e) {
                //if it is already created just retrieve it
                ConfigServiceFactory.getConfigService();
            }
        }
		
	}

	/**
	 * These three names are the only cell properties that getXMPPProxyProperties returns.
	 */
	protected void init() {
		configProperties.add(XMPP_PROXY_NODENAME);
		configProperties.add(XMPP_PROXY_SERVERNAME);
		configProperties.add(STGW_CLUSTER_NAME);
	}


	/**
	 * Returns the cluster name of the local server, or null if it cannot be read.
	 */
	public String getClusterName() {
		// Resolves the local server's configuration object and reads its clusterName attribute.
		// Any value that is not a String, including null, leaves the result null, and the listed
		// exceptions are logged and also give null.
		String ret = null;
		try {
			ConfigService cs = ConfigServiceFactory.getConfigService();
			Session session = new Session();
			ObjectName server = getLocalServerON(session);
			Object nameAttr = cs.getAttribute(session, server, "clusterName");
			if (nameAttr instanceof String) {
				ret = (String) nameAttr;
			}
		}catch (ConfigServiceException e) {
			_logger.log(Level.SEVERE, e.getLocalizedMessage(),e);
		} catch (ConnectorException e) {
			_logger.log(Level.SEVERE, e.getLocalizedMessage(),e);
		} catch (AttributeNotFoundException e) {
			_logger.log(Level.SEVERE, e.getLocalizedMessage(),e);
		} catch (InstanceNotFoundException e) {
			_logger.log(Level.SEVERE, e.getLocalizedMessage(),e);
		} catch (MBeanException e) {
			_logger.log(Level.SEVERE, e.getLocalizedMessage(),e);
		} catch (ReflectionException e) {
			_logger.log(Level.SEVERE, e.getLocalizedMessage(),e);
		}
	
		return ret;
	}

	/**
	 * The local server's name comes from the AdminService and is resolved in the configuration as
	 * "Server=<name>". If several servers match, the first one resolved is used.
	 */
	private ObjectName getLocalServerON(Session session)
			throws AttributeNotFoundException, InstanceNotFoundException,
			MBeanException, ReflectionException, ConfigServiceException,
			ConnectorException {
		ConfigService cs = ConfigServiceFactory.getConfigService();
		AdminService as = AdminServiceFactory.getAdminService();
		Object nameAttr = as.getAttribute(as.getLocalServer(), "name");
		return cs.resolve(session, "Server=" + nameAttr)[0];
	}

	/**
	 * 
	 * Finds named server in specificed node and returns map whose key is
	 * endpoint name and value is AttributeList with properties for "host" and
	 * "port"
	 */
	public Map getXMPPEndPoints(String nodeName, String server)
			throws ConfigServiceException, ConnectorException,
			MalformedObjectNameException, NullPointerException,
			AttributeNotFoundException, InstanceNotFoundException,
			MBeanException, ReflectionException {

		ConfigService cs = ConfigServiceFactory.getConfigService();
		Session session = new Session();
		ObjectName[] cellNames;
		// Resolves the node's ServerIndex by containment path. If nothing resolves, the method
		// returns an empty map.
		cellNames = cs.resolve(session, "Node=" + nodeName + ":ServerIndex="); //$NON-NLS-1$ //$NON-NLS-2$

		Map endPoints = new HashMap();
		if (cellNames != null && cellNames.length > 0) {
			ObjectName serverIndex = cellNames[0];
			AttributeList serverIndexAttrs = cs.getAttributes(session,
					serverIndex, null, true);

			boolean serverFound = false;
			List serverEntries = (List) ConfigServiceHelper.getAttributeValue(
					serverIndexAttrs, "serverEntries"); //$NON-NLS-1$ 

			// Stops after the first index entry whose serverName matches, so only that server's
			// endpoints are read. A null server throws NullPointerException here, which the port
			// and host getters catch.
			for (Iterator i = serverEntries.iterator(); i.hasNext()
					&& !serverFound;) {
				AttributeList serverIndexAttrsValues = (AttributeList) i.next();
				serverFound = server.equals((String) ConfigServiceHelper
						.getAttributeValue(serverIndexAttrsValues,
								"serverName")); //$NON-NLS-1$
				if (serverFound) {

					List specialEndpoints = (List) ConfigServiceHelper
							.getAttributeValue(serverIndexAttrsValues,
									"specialEndpoints"); //$NON-NLS-1$ 
					for (Iterator j = specialEndpoints.iterator(); j.hasNext();) {
						AttributeList endPointAttributeList = (AttributeList) j
								.next();
						String endpointName = (String) ConfigServiceHelper
								.getAttributeValue(endPointAttributeList,
										"endPointName"); //$NON-NLS-1$ 

						/*
						 * Each endpoint has an "endPoint" attribute list holding
						 * its port, host, protocol and further settings.
						 * The host is the bind host and can be the "*" wildcard.
						 */
						
						AttributeList endPointAttributes = new AttributeList(); 
						// Only the two XMPP endpoints are kept and every other special endpoint is
						// skipped. A result might be {XMPP_INTERNAL_PORT=[port=5271, host=*]}.
						if (endpointName.equals(XMPP_SERVER_ADDRESS) || endpointName.equals(XMPP_INTERNAL_PORT)) {

							AttributeList endPointAttributeList2 = (AttributeList) ConfigServiceHelper
									.getAttributeValue(endPointAttributeList,
											"endPoint"); //$NON-NLS-1$
							for (Iterator k = endPointAttributeList2.iterator(); k
									.hasNext();) {

								Attribute attr = (Attribute) k.next();
								String attrName = attr.getName();
								Object attrValue = attr.getValue();
								
								// only the port and host are kept
								
								if (attrName.equals("port") || attrName.equals("host")) {								
									// Copies each kept attribute into a new Attribute for the
									// returned list.
									Attribute attr2 = new Attribute(attrName, attrValue);
									endPointAttributes.add(attr2);
								}
								
							}
							// If the same endpoint name appears twice, the later one replaces the
							// earlier.
							endPoints.put(endpointName, endPointAttributes);
						}
					}
				}
			}
		}		
		return endPoints;
	}

	/**
	 * Finds the members of the named active cluster.
	 * 
	 * @return array of cluster members
	 * 
	 * @throws IllegalArgumentException if the cluster is not found
	 * 
	 */
	public ClusterMemberData[] getClusterData(String clusterName) throws IllegalArgumentException {
		
		ClusterMemberData[] members = null;

		// Walks the active clusters and stops at the first name match; an empty member array still
		// counts as found.
		for (Iterator i = ClusterServiceFactory.getClusterService().getActiveClusterSet().iterator(); i.hasNext() && members == null;) {
			Cluster cluster = (Cluster) i.next();
			if (cluster.getClusterName().equals(clusterName)) {
				members = cluster.getClusterMembers();
			}		
		}
		if (members == null){
			String m =_messages.getString("wasconfigservice.error.clusternotfound");
			// Fills the {0} placeholder by plain string replacement and not through MessageFormat.
			m = m.replace("{0}", clusterName);
			throw new IllegalArgumentException(m);
		}
		return members;
	}

	/**
	 * This saves the collection of properties, may results in additions or modifications.
	 * 
	 * @param proxyProps
	 */
	public void saveProxyServerData(List proxyProps)
			throws ConnectorException, AdminException,
			AttributeNotFoundException, InstanceNotFoundException,
			MBeanException, ReflectionException {

		// Each input entry is an AttributeList with "name" and "value". A name already in the
		// cell's properties has its value updated, and a new name is added as an element. For
		// example, with NODENAME=n1 stored, the input [NODENAME=n2, STGW_CLUSTER_NAME=c] updates
		// the first and adds the second.
		ConfigService cs = ConfigServiceFactory.getConfigService();		
		Session session = new Session();
		ObjectName[] cellNames = cs.resolve(session, "Cell");
		ObjectName cellObjName = cellNames[0];
		ArrayList props = (ArrayList) cs
				.getAttribute(session, cellNames[0], "properties");
		
		boolean found = false;
		for (Iterator i = proxyProps.iterator(); i.hasNext();) {
			// Reset for each input property so that one match does not mark the next property as
			// found.
			found = false;
			AttributeList nextProp = (AttributeList) i.next();
			for (Iterator j = props.iterator(); j.hasNext() && !found;) {
				AttributeList nextOrigProp = (AttributeList) j.next();
				String origPropName = (String) ConfigServiceHelper
						.getAttributeValue(nextOrigProp, "name");
				String newPropName = (String) ConfigServiceHelper
				.getAttributeValue(nextProp, "name");
				// Stored properties without a name never match.
				if (origPropName != null && origPropName.equals(newPropName)) {
					found = true;
					String propVal = (String) ConfigServiceHelper
					.getAttributeValue(nextProp, "value");
					// The new value is set both on the listed copy and on the property's own
					// configuration object.
					ConfigServiceHelper.setAttributeValue(nextOrigProp, "value",
							propVal);
					AttributeList valueList = new AttributeList();
					valueList.add(new Attribute("value", propVal));
					cs.setAttributes(session, ConfigServiceHelper.createObjectName(nextOrigProp), valueList);
				}
			}
			if (!found) {
				cs.addElement(session, cellObjName, "properties", nextProp, -1);
			}
		}
		// The list is read again so that the value changes set in the session and the added
		// elements are written back together.
		props = (ArrayList) cs.getAttribute(session, cellNames[0], "properties");
		AttributeList attributeList = new AttributeList();
		attributeList.add(new Attribute("properties", props));
		cs.setAttributes(session, cellObjName, attributeList);
        // save writes the session's changes to the configuration, and discard then releases the
        // session.
        cs.save(session, true);
        cs.discard(session);
	}

	/**
	 * Returns name-to-value pairs for the cell custom properties in configProperties. Properties
	 * that are not configured are simply absent from the map, and an entry with no name is
	 * skipped.
	 */
	public Map getXMPPProxyProperties() throws ConfigServiceException, ConnectorException {
		ConfigService cs = ConfigServiceFactory.getConfigService();
		Session session = new Session();
		ObjectName[] cellNames = cs.resolve(session, "Cell");
		ArrayList props = (ArrayList) cs
				.getAttribute(session, cellNames[0], "properties");
		Map propsMap = new HashMap();
		 for (Iterator i = props.iterator(); i.hasNext();) {
		        AttributeList propAttrs = (AttributeList)i.next();
		        try {
			        String propName = (String)ConfigServiceHelper.getAttributeValue(propAttrs, "name");
			        if (configProperties.contains(propName)) {
			        	propsMap.put(propName, (String)ConfigServiceHelper.getAttributeValue(propAttrs, "value"));
			        }
		        }
		        catch(AttributeNotFoundException e){
		        	// must not have had a name value
		        }
		 }
		return propsMap;
	}
	
	/**
	 * Returns the host and port of the proxy server's XMPP_INTERNAL_PORT
	 * endpoint, or null if the endpoint is missing.
	 */
	public AttributeList getProxyInternalPort() throws ConfigServiceException, ConnectorException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, NullPointerException, MBeanException, ReflectionException {
		// If the proxy properties are not set, node and server are null, and the endpoint lookup
		// below receives null arguments.
		Map propsMap = getXMPPProxyProperties();
		String node = (String)propsMap.get(XMPP_PROXY_NODENAME);
		String server = (String)propsMap.get(XMPP_PROXY_SERVERNAME);
        
		Map endPoints = getXMPPEndPoints(node, server);
		AttributeList internalPortProps = (AttributeList)endPoints.get(XMPP_INTERNAL_PORT);
		if (internalPortProps == null){
			// The message is a key, which the logger's resource bundle localizes.
			_logger.log(Level.SEVERE, "missing.proxy.xmppinternalport");
		}
		return internalPortProps;	
		
	}
	
	/**
	 * Returns the cached port once one has been read. Otherwise it reads the local server's
	 * XMPP_INTERNAL_PORT endpoint and falls back to 5271. A fallback is not cached, so the next
	 * call reads the configuration again; a configured 5280, by contrast, is cached and returned
	 * on every later call.
	 */
	public int getInternalPort() {
    	
    	if (internalPort != 0) {
    		return internalPort;
    	}    	
    	
		int port = 5271;

		try {
			Map endPoints = getXMPPEndPoints(getLocalNodeName(), getLocalServerName());
			AttributeList internalPortProps = (AttributeList) endPoints.get(XMPP_INTERNAL_PORT);

			if (internalPortProps != null) {
				Integer portNum = (Integer) ConfigServiceHelper.getAttributeValue(internalPortProps, "port");
				if (portNum != null) {
				    port = portNum.intValue();
				    // Only a port actually found in the configuration is cached.
				    internalPort = port;
				}
			}
			
		}
		catch (AttributeNotFoundException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (InstanceNotFoundException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (MBeanException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (ReflectionException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (ConfigServiceException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (MalformedObjectNameException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (ConnectorException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (NullPointerException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return port;
	}

	
	/**
	 * Same lookup as getInternalPort but on the XMPP_SERVER_ADDRESS endpoint, with a default of
	 * 5269 and no caching, so every call reads the configuration.
	 */
	public int getExternalPort() {

		int port = 5269;
		try {
			Map endPoints = getXMPPEndPoints(getLocalNodeName(), getLocalServerName());
			AttributeList internalPortProps = (AttributeList) endPoints.get(XMPP_SERVER_ADDRESS);
			if (internalPortProps != null) {
				Integer portNum = (Integer) ConfigServiceHelper.getAttributeValue(internalPortProps, "port");
				if (portNum != null) {
				    port = portNum.intValue();
				}
			}
		}
		catch (AttributeNotFoundException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (InstanceNotFoundException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (MBeanException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (ReflectionException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (ConfigServiceException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (MalformedObjectNameException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (ConnectorException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}catch (NullPointerException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return port;
	}
	
	/**
	 * Builds "node/server", for example "node1/server1". Any failure leaves an empty string and
	 * nothing is logged; a null attribute shows up as the text "null".
	 */
	public String getLocalAddress() {

    	String address = "";
    	
    	AdminService as = AdminServiceFactory.getAdminService();
    	ObjectName localserver = as.getLocalServer();
    	 
    	try {
    		String nodeName = (String)as.getAttribute(localserver, "nodeName");
    		String serverName = (String)as.getAttribute(localserver, "name");
    		address = nodeName + "/" + serverName;
    	}
    	catch (Exception e) {
    	}
		
		return address;
		
	}
	

	/**
	 * Returns null after logging if the attribute cannot be read.
	 */
	public String getLocalNodeName() {

		AdminService as = AdminServiceFactory.getAdminService();
		ObjectName localserver = as.getLocalServer();
		try {
			return (String)as.getAttribute(localserver, "nodeName");
		}
		catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return null;
	}	
	
	/**
	 * Returns null after logging if the attribute cannot be read.
	 */
	public String getLocalServerName() {

		AdminService as = AdminServiceFactory.getAdminService();
		ObjectName localserver = as.getLocalServer();
		try {
			return (String)as.getAttribute(localserver, "name");
        }
        catch (Exception e) {
        	_logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
        return null;
    }
    
	/**
	 * Starts from the DNSUtil local domain and replaces it with the configured host of the
	 * internal endpoint. String.valueOf turns a missing host into the text "null" and passes the
	 * "*" wildcard through unchanged.
	 */
	public String getInternalHost() {

		String internalHost = DNSUtil.getInstance().getLocalhostDomain();
		try {
			Map endPoints = getXMPPEndPoints(getLocalNodeName(), getLocalServerName());
			AttributeList internalPortProps = (AttributeList) endPoints.get(XMPP_INTERNAL_PORT);
			if (internalPortProps != null) {
				internalHost = String.valueOf((Object) ConfigServiceHelper.getAttributeValue(internalPortProps, "host"));
			}
		} catch (AttributeNotFoundException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		catch (InstanceNotFoundException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		catch (MBeanException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		catch (ReflectionException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		catch (ConfigServiceException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		catch (MalformedObjectNameException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		catch (ConnectorException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		catch (NullPointerException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return internalHost;
	}
	
	/**
	 * Set by createLocalAppServer during create(); null before that.
	 */
	private AppServer localAppServer;
	
	/**
	 * Names come straight from the AdminService. Port and host come from getInternalPort and
	 * getInternalHost, which do their own lookups with defaults. An exception while reading the
	 * names leaves the AppServer partly filled and is only logged.
	 */
	public void createLocalAppServer() {
		localAppServer = new AppServer();

    	AdminService as = AdminServiceFactory.getAdminService();
    	ObjectName localserver = as.getLocalServer();
    	 
    	try {
    		localAppServer.setNodeName((String)as.getAttribute(localserver,"nodeName"));
    		localAppServer.setServer((String)as.getAttribute(localserver,"name"));
    		
    		getXMPPEndPoints(localAppServer.getNodeName(), localAppServer.getServer());
            localAppServer.setInternalPort(String.valueOf(getInternalPort())); 
            localAppServer.setInternalHost(String.valueOf(getInternalHost()));
    	}
    	catch (AttributeNotFoundException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
    	catch (InstanceNotFoundException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
    	catch (MBeanException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
    	catch (ReflectionException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
    	catch (ConfigServiceException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
    	catch (MalformedObjectNameException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
    	catch (ConnectorException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
    	catch (NullPointerException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
    }	
	
	/**
	 * Returns null until createLocalAppServer has run.
	 */
	public AppServer getLocalAppServer() {
		return localAppServer;
	}
}
