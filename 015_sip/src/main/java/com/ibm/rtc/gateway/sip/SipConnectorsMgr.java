package com.ibm.rtc.gateway.sip;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipFactory;

/**
 * Stores the SipConnectors running in this SIP stack and maps domains,
 * protocol types and community names to them.
 */

public final class SipConnectorsMgr {
	private static final String GET_SERVICE_INTERFACE_BY_DOMAIN_METHOD_NAME = "getServiceInterfaceByDomain";
	
	private static SipConnectorsMgr s_instance = null;

	/* mapping of registered domains to their connectors */
	private static Map<String, BaseSipConnector> _connectors = Collections.synchronizedMap(new HashMap<String, BaseSipConnector>());

	private static SipFactory s_sipFactory = null;
	
	private static String s_className = SipConnectorsMgr.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(SipConnectorsMgr.class));

	private BaseSipConnector _clearingHouseConnector;

	/** for registered community - the mapping between domain and protocol handler */
	private static Map<String, BaseSipConnector> _connectorByDomainCacheTbl = Collections.synchronizedMap(new HashMap<String, BaseSipConnector>());
	/** mapping of protocol type to the connector */
	private final Map<Integer, BaseSipConnector> _connectorByProtocolTypeTbl = new HashMap<Integer, BaseSipConnector>();
	/** mapping of community name to connector */
	private final Map<String, BaseSipConnector> _connectorByCommunityNameTbl = new HashMap<String, BaseSipConnector>();

	// created after the logger fields, which the constructor uses
	static {
		s_instance = new SipConnectorsMgr();
	}

	/**
	 * constructor
	 */
	private SipConnectorsMgr() {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "SipConnectorsMgr");
		}
	}

	/**
	 * gets the singleton instance 
	 * @return the SipConnectorsMgr
	 */
	public static SipConnectorsMgr getInstance() {
		return s_instance;
	}
	
	/**
	 * gets the connector mapped to the given domain
	 * @param domain The domain
	 * @return the BaseSipConnector of the given domain. if no matching connector could be found then return null<br>
	 */
	private static BaseSipConnector getServiceInterfaceByDomain(String domain) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] objs = {domain};
			s_logger.entering(s_className, GET_SERVICE_INTERFACE_BY_DOMAIN_METHOD_NAME,objs);
		}

		BaseSipConnector connector = null;
		// Of the registered keys that the domain ends with, the most specific one wins: the one
		// with the longest suffix, not counting a leading "*.".
		synchronized (_connectors) {
			Iterator it = _connectors.keySet().iterator();
			String currentKey = null;
			int matchedLength = -1;
			while (it.hasNext()) {
				currentKey = (String) it.next();
				BaseSipConnector match = analyzeRelevantConnector(domain, _connectors, currentKey);
				int length = currentKey.startsWith("*.") ? currentKey.length() - 2 : currentKey.length();
				if (match != null && length > matchedLength) {
					connector = match;
					matchedLength = length;
				}
			}
		}

		if (connector != null) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST,s_className, GET_SERVICE_INTERFACE_BY_DOMAIN_METHOD_NAME, "The connector's protocol name is: " + connector.getProtocolName());
			}
			// The match is also stored in the registered table under the exact domain, so later
			// calls match it directly and setSipFactory notifies that connector once more for the
			// extra key.
			_connectors.put(domain, connector);
		}
		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, GET_SERVICE_INTERFACE_BY_DOMAIN_METHOD_NAME);
		return connector;
	}

	/**
	 * Finds the connector mapped to the given domain
	 * @param domain the domain
	 * @return BaseSipConnector of the given domain
	 */
	public BaseSipConnector getConnectorByDomain(String domain) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "getConnectorByDomain", domain);
		}
		
		// first look in the domain cache
		BaseSipConnector domainService = _connectorByDomainCacheTbl.get(domain);
		if (domainService != null) {
			return domainService;
		}
		
		// otherwise analyze the registered domains in the community configuration
		domainService = getServiceInterfaceByDomain(domain);
		
		// look for clearing house
		if (domainService == null) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "getPresenceHandlerByDomain", "request to the ClearingHouse");
			}
			// Unknown domains go to the clearing house connector, which is null when none was
			// registered; that fallback is not cached.
			return _clearingHouseConnector;
		} else {
			_connectorByDomainCacheTbl.put(domain, domainService);
			return domainService;
		}		
	}

	/**
	 * checks whether the given domain matches the given registered key and returns its connector
	 * @param domain the domain of to search for
	 * @param domainLookUpTbl the domain table
	 * @param currentKey key of connector to check
	 * @return the connector mapped by currentKey in domainLookUpTbl if the domain matches that key, otherwise null<br>
	 * the domain matches if it ends with the key; if the key starts with the wild card "*." then
	 * the domain matches if it ends with the part of the key after the wild card
	 */
	private static BaseSipConnector analyzeRelevantConnector(String domain,
			Map domainLookUpTbl, String currentKey) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] objs = {domain,domainLookUpTbl,currentKey};
			s_logger.entering(s_className, "analyzeRelevantConnector", objs);
		}
		
		BaseSipConnector connector = null;
		//the key part to match the domain against - by default the whole key
		String testKey = currentKey;

		String domainLowerCase = domain.toLowerCase();
		// A "*." later in the key also turns the key into a suffix from that point, keeping the
		// "*."; only a leading "*." is dropped, so "*.example.com" tests the suffix "example.com".
		int indexOfStar = currentKey.indexOf("*.");
		//if a "*." found , then taking the suffix from that point and on
		//if not wildcard found then taking the original key for test_key
		if (indexOfStar == 0) {       
			indexOfStar=indexOfStar+2;  // skip the "*." if it is in the beginning
		}

		if (indexOfStar > -1) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "analyzeRelevantConnector", "This element " + currentKey + " has a wildCard - * - in it");
			} 
			testKey = currentKey.substring(indexOfStar);
		}

		// Only the domain is lower-cased, so keys must be registered in lower case to match; a
		// plain suffix test also lets "badexample.com" match "example.com".
		final boolean neighbours = domainLowerCase.endsWith(testKey);
		if (neighbours) {
			if (s_logger.isLoggable(Level.FINEST)) {
				StringBuffer msg = new StringBuffer();
				msg.append(domainLowerCase).append(" ends with ").append(testKey).append(" - so this will be regarded as a right domain");
				s_logger.logp(Level.FINEST, s_className, "getCorrespondingConnectorOfDomain", msg.toString());
			}
			connector = (BaseSipConnector) domainLookUpTbl.get(currentKey);
		}
		return connector;
	}

	/**
	 * gets the SIP factory
	 * @return the SipFactory
	 */
	public SipFactory getSipFactory() {
		return s_sipFactory;
	}

	/**
	 * set factory and notify all services of its availability
	 * @param factory the SIP factory
	 */
	public void setSipFactory(SipFactory factory) {
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,"setSipFactory",factory);
		
		// The first factory set is kept and later calls are ignored, so connectors are told the
		// service is ready only once through this path.
		if(s_sipFactory == null) {
			s_sipFactory = factory;
		} else {
			return;
		}
		
		if (SipConnectorsMgr.s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "setSipFactory", "The number of elements is: " + _connectors.size());

		for (BaseSipConnector connector : new ArrayList<BaseSipConnector>(_connectors.values())) {
			connector.sipServiceReady(s_sipFactory);
		}
		
		if (_clearingHouseConnector != null) {
			_clearingHouseConnector.sipServiceReady(s_sipFactory);
		}
	}

	/**
	 * registers the connector with its mapped domains
	 * @param connector BaseSipConnector
	 * @param mappedDomains List of domains mapped to the connector
	 * @param isClearingHouse True if the connector is the clearing house connector
	 */
	public void registerConnector(BaseSipConnector connector, List mappedDomains, boolean isClearingHouse) {
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,"registerConnector connector = " + connector);
		if (isClearingHouse) {
			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINEST, s_className, "registerConnector", "ClearingHouse was detected " + "for this connector");
			_clearingHouseConnector = connector;
		}
		
		for (Iterator i = mappedDomains.iterator(); i.hasNext();) {
			String domain = (String) i.next();
			if (s_logger.isLoggable(Level.FINEST)) {
				Object[] param = {connector, domain};
				s_logger.logp(Level.FINEST, s_className, "registerConnector", "Connector {0} is registered for Domain {1}",param);
			}

			// A domain registered again is taken over by the newer connector.
			_connectors.put(domain, connector);
		}

		_connectorByProtocolTypeTbl.put(connector.getProtocolType(),connector);
		_connectorByCommunityNameTbl.put(connector.getCommunityName(),connector);
		
		// Connectors registered after the factory is set are told it is ready at once; earlier
		// ones were told in setSipFactory.
		if (s_sipFactory != null) {
			connector.sipServiceReady(s_sipFactory);
		}
	}

	/**
	 * gets the connector with the given protocol
	 * @param protocolType protocol name/type
	 * @return the connector for this protocol or null if there no such a protocol 
	 */
	public BaseSipConnector getConnectorByProtocolType(Integer protocolType) {
		return _connectorByProtocolTypeTbl.get(protocolType);
	}
	
	/**
	 * gets the connector with the given name
	 * @param communityName connector communityName
	 * @return the connector for this connector or null if there no such a connector 
	 */
	public BaseSipConnector getConnectorByCommunityName(String communityName) {
		return _connectorByCommunityNameTbl.get(communityName);
	}

	/** 
	 * clear state & free objects on termination
	 */
	public static void terminate() {
		_connectors.clear();
		_connectorByDomainCacheTbl.clear();
		// The protocol, community and clearing house mappings live in the instance and are not
		// cleared; after this call getInstance returns null.
		s_instance = null;
	}
}
