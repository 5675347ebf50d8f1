package com.ibm.rtc.gateway.config;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.dto.interfaces.impl.CommunityImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration of the Gateway, consists of the plugins (handlers), communities and connectors that
 * are used by the gateway, plus a few other properties. This is the base behavior, which is
 * extended by some sub classes.
 */
@SuppressWarnings("unchecked")
public abstract class ConfigMngrBase {

	/**
	 * The three lists stay null until init() runs, so any subclass must call init() before a
	 * lookup or add method is used.
	 */
	protected List /* <Community> */_communities;
	protected List /* <ProtocolConnector> */_connectors;
	protected List /* <MessageHandler> */_plugins;
	// <String>-><Community>
	public Map _communityByDomainCacheTbl = new HashMap();
	protected String _interval;
	protected String _sessionTimeOutInterval;
	protected String _logFileName;
	protected int _maxIMSessions;
	protected int _maxSubscriptions;

	/**
	 * Initialize the list data members, called from the subclasses
	 */
	void init() {
		_communities = new Vector();
		_connectors = new Vector();
		_plugins = new Vector();
	}

	public String getInterval() {
		return _interval;
	}

	public String getSessionTimeOutInterval() {
		return _sessionTimeOutInterval;
	}

	public List getConnectors() {
		return _connectors;
	}

	/**
	 * Returns all the defined communities.
	 */
	public List getCommunities() {
		return _communities;
	}

	/**
	 * Returns all the defined communities of a given protocol type.
	 */
	public List getCommunitiesByProtocolType(int protocolType) {
		List retList = new Vector();
		for (Iterator iter = _communities.iterator(); iter.hasNext();) {
			Community community = (Community) iter.next();
			ProtocolConnector connector = community.getProtocolConnector();
			if (connector.getProtocolType() == protocolType)
				retList.add(community);
		}
		return retList;
	}

	/**
	 * Returns the community of the specified domain, or the clearing house community if no
	 * community matches.
	 * 
	 * @param domain
	 */
	public Community getCommunityByDomain(String domain) {
		Community retCommunity = null;
		Community clearingHouse = null;
		Iterator iter = _communities.iterator();

		// The cache is checked before the scan, so a domain resolved once keeps its community even
		// if the list changes later; a fallback to the clearing house is never cached and is
		// recomputed on every miss.
		Community comm = (Community) _communityByDomainCacheTbl.get(domain);
		if (comm != null) {
			return comm;
		}

		// The first community holding a matching domain wins, so list order decides between
		// overlapping domains; the clearing house found so far is kept only as the fallback.
		while (iter.hasNext()) {
			comm = (Community) iter.next();
			if (comm.isClearingHouse()) {
				clearingHouse = comm;
			}

			for (Iterator iter2 = comm.getDomains().iterator(); iter2.hasNext();) {
				String currentDom = (String) iter2.next();
				if (compareDomainName(domain, currentDom)) {
					retCommunity = comm;
					_communityByDomainCacheTbl.put(domain, comm);
					return retCommunity;
				}
			}
		}

		// Null when no domain matches and no community is flagged as clearing house; if several
		// are flagged, the last one in the list is returned.
		return clearingHouse;
	}

	private boolean compareDomainName(String domainName,
			String configuredDomainName) {
		Object role = null;
		boolean result = false;
		int idx = -1;
		// Exact match ignores case, but the suffix checks below are case sensitive.
		if (configuredDomainName.equalsIgnoreCase(domainName)) {
			return true;
		}

		// a configured "*.suffix" matches any domain ending with the suffix
		if ((idx = configuredDomainName.indexOf("*.")) == 0) {
			// Only a leading "*." counts as a wildcard; for "*.example.com" the suffix is
			// ".example.com", so "a.example.com" matches while "example.com" itself does not.
			result = domainName.endsWith(configuredDomainName.substring(idx + 1));
		} else {

			// Without a wildcard a subdomain matches too, so "mail.example.com" matches a
			// configured "example.com", and "myexample.com" does not.
			result = domainName.endsWith("." + configuredDomainName);
		}
		if (result) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the community of the specified name.
	 * 
	 * @param name
	 */
	public Community getCommunity(String name) {
		Community comm = null;
		for (Iterator iter = _communities.iterator(); iter.hasNext();) {
			comm = (Community) iter.next();
			// Matches ignoring case, unlike getCommunityByName, which is case sensitive.
			if (comm.getName().equalsIgnoreCase(name)) {
				return comm;
			}
		}
		return null;
	}

	/**
	 * Returns the protocol connector of the community that contains the specified domain.
	 * 
	 * @param domain
	 */
	public ProtocolConnector getConnector(String domain) {
		Iterator iter = _communities.iterator();
		while (iter.hasNext()) {
			// Every entry must be a CommunityImpl, or the cast throws ClassCastException.
			CommunityImpl comm = (CommunityImpl) iter.next();
			// Exact, case-sensitive membership check with no wildcard handling, unlike
			// getCommunityByDomain.
			if (comm.getDomains().contains(domain)) {
				return comm.getProtocolConnector();
			}
		}
		return null;
	}

	public int getMaxSubscriptions() {
		return _maxSubscriptions;
	}

	public int getMaxIMSessions() {
		return _maxIMSessions;
	}

	public void setMaxSubscriptions(int maxSubs) {
		_maxSubscriptions = maxSubs;
	}

	public void setMaxIMSessions(int maxIMSess) {
		_maxIMSessions = maxIMSess;
	}

	public void setSessionTimeOutInterval(String interval) {

		if (logger().isLoggable(Level.INFO))
			logger().info("in XMLConfigMngr interval = " + interval);
		_sessionTimeOutInterval = interval;
	}

	public List getPlugins() {
		return _plugins;
	}

	public void addCommunity(Community comm) {
		_communities.add(comm);
	}

	public void addConnector(ProtocolConnector pc) {
		_connectors.add(pc);
	}

	public void addPlugin(MessageHandler mh) {
		logger().info("in addPlugin of XMLConfigMngr");
		_plugins.add(mh);
	}

	public void setInterval(String aInterval) {
		_interval = aInterval;
	}

	public abstract Logger logger();

	public abstract String name();

	/**
	 * Log the information about this config
	 */
	public final void logData() {

		Logger logger = logger();
		// Returns before building the summary when INFO is off, so the string work is skipped.
		if (!logger.isLoggable(Level.INFO))
			return;

		String name = name();

		final StringBuffer sb = new StringBuffer(500);
		sb.append(name).append("  summary:\ncommunities:\n");
		for (Iterator iterator = _communities.iterator(); iterator.hasNext();) {
			final Community comm = (Community) iterator.next();
			sb.append(comm.toString());
		}

		sb.append("\nconnectors:\n");
		for (Iterator iterator = _connectors.iterator(); iterator.hasNext();) {
			final ProtocolConnector connector = (ProtocolConnector) iterator.next();
			sb.append(connector.toString()).append('\n');
		}

		sb.append("\nplugins:\n");
		for (Iterator iterator = _plugins.iterator(); iterator.hasNext();) {
			final MessageHandler mh = (MessageHandler) iterator.next();
			sb.append(mh.toString()).append('\n');
		}

		sb.append("\nother parameters:");
		sb.append("\n maxIMSessions:").append(_maxIMSessions);
		sb.append("\n maxSubscriptions:").append(_maxSubscriptions);
		sb.append("\n interval: ").append(_interval);
		sb.append("\n sessionTimeoutInterval: ").append(_sessionTimeOutInterval);
		sb.append("\n logFileName: ").append(_logFileName).append('\n');

		logger.log(Level.INFO, sb.toString());

	}

	/**
	 * Find and return a <code>ProtocolConnector</code> of the given name
	 * 
	 * @return <code>ProtocolConnector</code> of the given name, <code>null</code> if not found
	 */
	public final ProtocolConnector getConnectorByName(String name) {
		for (final Iterator i = _connectors.iterator(); i.hasNext();) {
			ProtocolConnector connector = (ProtocolConnector) i.next();
			if (connector.getName().equals(name)) {
				return connector;
			}
		}

		return null;
	}

	/**
	 * Find and return a <code>Community</code> of the given name
	 * 
	 * @return <code>Community</code> of the given name, <code>null</code> if not found
	 */
	public final Community getCommunityByName(String name) {
		for (final Iterator i = _communities.iterator(); i.hasNext();) {
			final Community comm = (Community) i.next();
			if (comm.getName().equals(name)) {
				return comm;
			}
		}

		return null;
	}

	/**
	 * Tries to get connector
	 * 
	 * @param name
	 * @return type of connector
	 */
	public final Integer getConnectorType(String name) {
		Integer retValue = null;
		ProtocolConnector connector = getConnectorByName(name);
		if (connector != null) {
			retValue = new Integer(connector.getProtocolType());
		}

		return retValue;
	}

	/**
	 * Returns -1 when no connector is configured with the class name of cls.
	 */
	public final int getConnectorType(Class cls) {
		int count = _connectors.size();
		for (int i = 0; i < count; ++i) {
			ProtocolConnector connector = (ProtocolConnector) _connectors.get(i);
			if (connector.getConnectorClass().equals(cls.getName()))
				return connector.getProtocolType();
		}
		return -1;
	}

	// get the value of a specified custom property
	// if it is not set for the community, retrieve it from the connector
	public final int getIntPropertyForCommunity(String commName, String propertyName,
			int defaultValue) {
		// Lookup order is community property, then the community's connector property, then
		// defaultValue; an unknown community name returns defaultValue straight away.
		Community community = getCommunityByName(commName);
		if (community == null) {
			return defaultValue;
		}
		String customProp = community.getCustomPropertyValue(propertyName);
		if (customProp == null) {
			ProtocolConnector connector = community.getProtocolConnector();
			if (connector != null) {
				customProp = connector.getCustomPropertyValue(propertyName);
			}
		}
		// A non-numeric property value throws NumberFormatException rather than falling back to
		// defaultValue.
		return (customProp != null) ? Integer.valueOf(customProp).intValue() : defaultValue;
	}

	public final int getSessionTimeout(String commName) {
		return getIntPropertyForCommunity(commName, s_sessionTimeout, s_defaultSessionTimeout);
	}

	public final int getSessionTimeout(String commName, int defaultSessionTimeout) {
		return getIntPropertyForCommunity(commName, s_sessionTimeout, defaultSessionTimeout);
	}

	public final int getSubscriptionTimeout(String commName) {
		return getIntPropertyForCommunity(commName, s_subscriptionTimeout,
				s_defaultSubscriptionTimeout);
	}

	public final boolean getSameTimeServerLogin(String commName) {
		Community community = getCommunityByName(commName);
		if (community == null) {
			return s_defaultSametimeServerLogin;
		}
		String customProp = community.getCustomPropertyValue(s_sametimeServerLogin);
		// Boolean.valueOf yields true only for "true" ignoring case, so any other non-null value
		// gives false.
		return (customProp != null) ? Boolean.valueOf(customProp).booleanValue()
				: s_defaultSametimeServerLogin;
	}

	// constants
	/**
	 * Default session timeout in seconds (1 hr, or 3600 sec), overridden by the value from the
	 * community or connector custom property
	 */
	final static int s_defaultSessionTimeout = 3600;

	/**
	 * Default subscription timeout in seconds (1 hr, or 3600 sec), overridden by the value from the
	 * community or connector custom property
	 */
	final static int s_defaultSubscriptionTimeout = 3600;

	/**
	 * Default login type for the sametime server, overridden by the value from the community
	 * custom property
	 */
	final static boolean s_defaultSametimeServerLogin = true;

	/**
	 * These names are the keys passed to getCustomPropertyValue for the custom properties.
	 */
	public final static String s_sessionTimeout = "session_timeout".intern();

	public final static String s_subscriptionTimeout = "subscription_timeout".intern();

	final static String s_sametimeServerLogin = "Sametime_server_login".intern();

}
