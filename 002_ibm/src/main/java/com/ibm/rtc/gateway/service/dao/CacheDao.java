package com.ibm.rtc.gateway.service.dao;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.Connection;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.dto.interfaces.PConnector;
import com.ibm.rtc.gateway.exception.DaoException;
import com.ibm.rtc.gateway.service.NotifyConfigChange;
import com.ibm.rtc.gateway.service.dto.AclDto;
import com.ibm.rtc.gateway.service.dto.BlacklistDto;
import com.ibm.rtc.gateway.service.dto.CmDto;
import com.ibm.rtc.gateway.service.dto.CommpropDto;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.ConnectionDto;
import com.ibm.rtc.gateway.service.dto.ConnectorDto;
import com.ibm.rtc.gateway.service.dto.ConnpropDto;
import com.ibm.rtc.gateway.service.dto.CpropDto;
import com.ibm.rtc.gateway.service.dto.DomainDto;
import com.ibm.rtc.gateway.service.dto.HandpropDto;
import com.ibm.rtc.gateway.service.dto.MsghandlerDto;
import com.ibm.rtc.gateway.service.dto.ProviderDto;
import com.ibm.rtc.gateway.service.dto.RouteDto;
import com.ibm.websphere.cache.ChangeEvent;
import com.ibm.websphere.cache.ChangeListener;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.websphere.cache.InvalidationEvent;
import com.ibm.websphere.cache.InvalidationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Cache data access object.
 * This class loads the DistributedMap caches with configuration details.
 */
public class CacheDao {
	private static final String CONFIG_CACHE = "services/cache/gwconfig"; //name of configuration collaboration cache 
	private static final String COMM_CACHE = "services/cache/gwcommunity"; //name of communities collaboration cache
	private static final String DOM_CACHE = "services/cache/gwdomain"; // name of domain collaboration cache
	private static final String ACL_CACHE = "services/cache/gwacl"; // name of ACL collaboration cache
	
	//String IDs for sets of UIDs stored in the cache
	public static final String DOMAIN_WILDCARDS = "com.ibm.rtc.gateway.service.dao.DomainDao.wildcards";  
	public static final String DOMAIN_UIDS = "DomainUidsArray"; 
	public static final String ROUTE_UIDS = "RouteUidsArray";
	public static final String MSGHANDLER_UIDS = "MsghandlerUidsArray";
	public static final String CONNECTOR_UIDS = "ConnectorUidsArray";
	public static final String COMMUNITY_UIDS = "CommunityUidsArray";
	public static final String ACL_UIDS = "AclUidsArray";
	public static final String BLACKLIST_UIDS = "BlacklistUidsArray";
	
	public static final String BLACKLIST = "com.ibm.rtc.gateway.service.dao.ConfigDao.restrictedDomains"; 
	public static final String BLACKLIST_WILDCARDS = "com.ibm.rtc.gateway.service.dao.ConfigDao.wildcardRestrictedDomainPatterns"; 
	
	private static DistributedMap cache;
	private static DistributedMap aclcache;
	private static DistributedMap domcache;
	private static DistributedMap commcache;
	private static DataMapper dataMapper = DataMapper.getInstance();
	private static DaoFactory daofactory = DaoFactory.getInstance();
	private static boolean isCacheLoaded = false;
	private static boolean isAclCacheLoaded = false;
	private static String configurationManagerUID = null;
	private static String className = CacheDao.class.getName();
	private final static Logger logger = Logger.getLogger(className, 
			LoggerMultiLangUtil.getRsrcBundleName(CacheDao.class));
	
	
	static CacheInvalidationListener _invCfgListener;
	static CacheInvalidationListener _invCommListener;
	static CacheChangeListener _changeCfgListener;
	static CacheChangeListener _changeCommListener;
	
	
	/**
	 * Cache data access object constructor.
	 * This method initialises the four listeners (2 types each for community and configuration cache)
	 * 
	 */
	public CacheDao() 
	{
		// The four listeners are static and shared by every CacheDao instance. They are created
		// only by the first constructor call that finds them null.
		if (_invCfgListener == null)
			_invCfgListener = new CacheInvalidationListener();
		if (_changeCfgListener == null)
			_changeCfgListener = new CacheChangeListener();
		if (_invCommListener == null)
			_invCommListener = new CacheInvalidationListener();
		if (_changeCommListener == null)
			_changeCommListener = new CacheChangeListener();
	
	}
	
	/**
	 * Returns the UID of the RTC gateway Configuration Manager (CM).
	 * @return String representing the CM UID if it exists in the cache, null otherwise.
	 */
	
	public String getConfigurationManagerUID(){		
		
		// On a failed load the error is logged and null is returned, never an exception. Callers
		// must handle null.
		if (configurationManagerUID == null) {
			try {
				// The CM UID is not known yet, so load the cache.
				loadCache();
			} catch (DaoException e) {
				logger.logp(Level.SEVERE, className, "getConfigurationManagerUID", "err.dao.cachenotloaded", new String[] {e.getLocalizedMessage()});
			}
		}	
		return configurationManagerUID;
	}
	
	/**
	 * Loads the configuration cache if it is not already loaded.
	 * This method checks the isCacheLoaded flag and returns immediately if cache has already been loaded.
	 * To fully reload the cache use the forceLoadCache.
	 * @throws DaoException.
	 */
	public void loadCache() throws DaoException{		
		
		if(logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, className, "loadCache", "Load Gateway Cache");	
		synchronized(getClass()){
			if (!isCacheLoaded) {
			

				// Order matters. loadCommunityCache writes connection-oid and provider-oid to
				// community-oid entries into the configuration cache, and resolves each provider's
				// connector by UID. Both of those need the configuration cache and its connectors
				// loaded first.
				loadConfigCache();
						
				loadDomCache();
			
				loadCommunityCache();
				// The flag is set only after all three loads succeed. Any DaoException leaves it
				// false, so the next call retries the whole load.
				isCacheLoaded = true;
				
			}
			else {
				if(logger.isLoggable(Level.FINER))
					logger.logp(Level.FINER, className, "loadCache", "The RTC Gateway configuration cache has already been loaded.");
			}
		}
	}
	
	private void loadDomCache() throws DaoException {
		
		List list = null;
		if(logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, className, "loadDomCache", "Loading domain entries");
		// Only look up the domain cache if it is not already available.
		if(domcache == null) {
			try {
				 domcache = (DistributedMap) (new InitialContext().lookup(DOM_CACHE));
			} catch (Exception e) {
				logger.logp(Level.SEVERE, className, "loadDomCache", "err.dao.domcachenotloaded");
				throw new DaoException(e);
			}
		}
		try {
			list = dataMapper.getListOfObjects(DomainDto.class);
		} catch (Exception e) {
			logger.logp(Level.SEVERE, className, "loadDomCache", "err.dao.getListFailed");
			throw new DaoException(e);
		}	
		List<String> tempList = Collections.synchronizedList(new ArrayList<String>());
		List<Pattern> patterns = Collections.synchronizedList(new ArrayList<Pattern>());
		for (Object obj: list) {
			String str = null;
			DomainDto domain = (DomainDto) obj;
			// Validate that the domain is in correct format before adding to list
			if (validateDomain(domain.getName().toLowerCase()) == false) 
				continue; 

			domain.setName(domain.getName().toLowerCase());
			domcache.put(domain.getOid(),domain);
			tempList.add(domain.getOid());			
			str = domain.getName();

			if( str != null && str.length() >0) {
				// A wildcard name such as "*.abc.com" loses its first two characters and becomes
				// "abc.com". Validation has already ensured that a leading star is followed by a
				// dot, so the cut is always "*.".
				if(str.charAt(0) == '*' ) {
					str = str.substring(2);
				}
				domcache.put(str, domain.getOid());
				// Each domain is stored three ways: its oid maps to the DTO, its bare name maps to
				// the oid, and its compiled suffix pattern maps to the oid. For "abc.com" the
				// pattern is ".*\.abc.com", which matches any subdomain such as "mail.abc.com" but
				// not "abc.com" itself.
				Pattern p = Pattern.compile(".*\\." + str);
				patterns.add(p);
				domcache.put(p, domain.getOid());
			}
		}		
		// The UID list and the wildcard pattern list are written only after the loop. A validation
		// failure skips just that entry.
		domcache.put(DOMAIN_UIDS, tempList);
		domcache.put(DOMAIN_WILDCARDS, patterns);

	}
	
	// Loads the configuration items and adds the invalidation and change listeners once the cache is loaded.
	private void loadConfigCache() throws DaoException  {
		if(logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, className, "loadConfigCache","load Gateway configuration");
		
		// Only look up the configuration cache if it is not already available.
		if(cache == null) {
			try {
				cache = (DistributedMap)(new InitialContext().lookup(CONFIG_CACHE));
			} catch (NamingException e) {
				logger.logp(Level.SEVERE, className, "loadConfigCache", "err.dao.cfgcachenotloaded");
				throw new DaoException(e);				
			}
		}
		
		if (cache != null ) {

			try {
				loadCm();
				loadConnectors();
				loadMsghandlers();
				loadBlacklist();

			} catch (Exception e) {
				logger.logp(Level.SEVERE, className, "loadConfigCache", "err.dao.cfgcachenotloaded");
				throw new DaoException(e);
			}
			
			// Listeners are attached only after the entries are in place, so on the first load the
			// initial puts do not turn into change events.
			cache.enableListener(true);
			if(logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, className, "loadConfigCache", "add listners: " + _invCfgListener + _changeCfgListener);
			
			// The same static listener instances are used every time this is reached.
			cache.addInvalidationListener(_invCfgListener);
			cache.addChangeListener(_changeCfgListener);

		}
		if (logger.isLoggable(Level.FINE))
				 logger.exiting(className, "loadConfigCache");

	}

	private void loadRoutes() throws DaoException  {
		List list = null;
		try {
			list = dataMapper.getListOfObjects(RouteDto.class);
		} catch (Exception e) {
			logger.logp(Level.SEVERE, className, "loadRoutes", "err.dao.getListFailed", new String[] {e.getLocalizedMessage()});
			throw new DaoException(e);
		}	
		Iterator<RouteDto> iterator  = list.iterator();
		List<String> tempList = Collections.synchronizedList(new ArrayList<String>());
		while (iterator.hasNext()) {
			RouteDto route  = iterator.next();			
			// Null routes are skipped. This method writes to aclcache, so it relies on
			// loadAclCache having looked that cache up first.
			if (route != null) {
				aclcache.put(route.getOid(), route);	
				tempList.add(route.getOid());		
			}
		}
		aclcache.put(ROUTE_UIDS, tempList);	
	}
	
	// Caches the configuration manager and remembers its UID (required in getConfigurationManagerUID)
	@SuppressWarnings("unchecked")
	private void loadCm() throws DaoException {
		List cmList = null;

		if(logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, className, "loadCm", "load Gateway Properties");
		
		try {
			cmList = dataMapper.getListOfObjects(CmDto.class);					
		} catch (Exception e) {
			throw new DaoException(e);
		}
		// Only the first configuration manager returned is used. An empty list is an error, and
		// the configuration load stops.
		if (cmList.size() > 0) {
			CmDto configurationManager = (CmDto) cmList.get(0);
			configurationManagerUID = configurationManager.getOid();
			cache.put(configurationManagerUID, configurationManager); 	
		}
		else {
			logger.logp(Level.SEVERE, className, "loadCm", "err.dao.cmnotloaded");
			throw new DaoException();
		}
	}

	
	private void loadMsghandlers()  throws DaoException{
		if(logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, className, "loadMsghandlers", "load Message Handlers");
	
		List msghandlers = null;
		try {
			msghandlers = dataMapper.getListOfObjects(MsghandlerDto.class);
		} catch (Exception e) {
			throw new DaoException(e);
		}	
		Iterator it = msghandlers.iterator();
		List<String> tempList = Collections.synchronizedList(new ArrayList<String>());
		while (it.hasNext()) {
			MsghandlerDto msghandler = (MsghandlerDto) it.next();			
			if (msghandler != null) {
				try {
					// The return value is not kept. The handler is cached after this call, and a
					// failure here aborts the whole configuration load.
					dataMapper.getAssociatedObjects(HandpropDto.class, msghandler);
				} catch (Exception e) {
					throw new DaoException(e);
				}				
				cache.put(msghandler.getOid(), msghandler);
				tempList.add(msghandler.getOid());
			}			
		}
		cache.put(MSGHANDLER_UIDS, tempList);
	}	

	private void loadConnectors() throws DaoException {
		
		if(logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, className, "loadConnectors", "load Protocol Connectors");
		
		List  connectors = null;	
				
		try {
			connectors = dataMapper.getListOfObjects(ConnectorDto.class);
		} catch (Exception e) {
			throw new DaoException(e);
		}		
		Iterator it = connectors.iterator();
		List<String> tempList = Collections.synchronizedList(new ArrayList<String>());
		while (it.hasNext()) {
			ConnectorDto connector = (ConnectorDto) it.next();			
			if (connector != null) {
				try {
					// As for message handlers, the result is not kept, and a failure aborts the
					// configuration load.
					dataMapper.getAssociatedObjects(CpropDto.class, connector);
				} catch (Exception e) {
					throw new DaoException(e);
				}				
				cache.put(connector.getOid(), connector);
				tempList.add(connector.getOid());
			}			
		}	
		cache.put(CONNECTOR_UIDS, tempList);
		
	}
	
	// Populates the blacklist from the database into the configuration cache.
	@SuppressWarnings("unchecked")
	private void loadBlacklist() throws DaoException{
		
		if(logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, className, "loadConfigCache","load BlackList domains");
		
		List list = null;
		
		try {
			list = dataMapper.getListOfObjects(BlacklistDto.class);
		} catch (Exception e) {
			throw new DaoException(e);
		}
		
		Iterator iterator = list.iterator();
		List<String> tempList = Collections.synchronizedList(new ArrayList<String>());
		List<String> blacklist = Collections.synchronizedList(new ArrayList<String>());
		List<Pattern> wildcardBlacklistPatterns = Collections.synchronizedList(new ArrayList<Pattern>());
		
		while (iterator.hasNext()) {
							
			BlacklistDto domain  = (BlacklistDto) iterator.next();
			// Validate that the domain is in correct format before adding to list
			if (domain == null || validateDomain(domain.getName().toLowerCase()) == false) 
				continue;
	
			domain.setName(domain.getName().toLowerCase());
			String oid = domain.getOid();
			String domainName = domain.getName();				
			cache.put(oid, domain);
			cache.put("Blacklisted"+domainName, oid);
			tempList.add(domain.getOid());
		
			// A blacklisted "*.bad.com" becomes the pattern ".*\." + "bad.com", which is
			// ".*\.bad.com". Names without a leading star go to the plain blacklist instead. Either
			// way the entry is also keyed as "Blacklisted" + name, and that key maps to its oid.
			if (domainName.charAt(0) == '*') {
				Pattern b = Pattern.compile(".*\\." + domainName.substring(2));
				wildcardBlacklistPatterns.add(b);
			} else {
				blacklist.add(domainName);
			}
		}	
		
		cache.put(BLACKLIST, blacklist);
		cache.put(BLACKLIST_WILDCARDS, wildcardBlacklistPatterns);
		cache.put(BLACKLIST_UIDS, tempList);
			
	}
	
	// Loads the communities with their provider, connection and domains into the community cache.
	private void loadCommunityCache() throws DaoException {

		if (commcache == null) {
			try {
				commcache = (DistributedMap) (new InitialContext().lookup(COMM_CACHE));
			} catch (NamingException e) {		
				logger.logp(Level.SEVERE, className, "loadCommunityCache", "err.dao.commcachenotloaded");
				throw new DaoException(e);
			}    	  
		}

        List commlist;
        try {
                commlist = dataMapper.getListOfObjects(CommunityDto.class);    		
                 List<String> tempList = Collections.synchronizedList(new ArrayList<String>());
                Iterator commit = commlist.iterator();
                while (commit.hasNext()) {
                        List<String> domainlist = new ArrayList<String>();
                        ProviderDto provider = null;
                        CommunityDto community = (CommunityDto) commit.next();
                        List<DomainDto> domains = (List<DomainDto>) dataMapper.getAssociatedObjects(DomainDto.class, community);
                        community.setCommDomains(null);
                        List providers = dataMapper.getAssociatedObjects(ProviderDto.class, community);
                        // Only the first associated provider is used. A community with no provider
                        // aborts the whole community load with a DaoException.
                        if( providers != null && !providers.isEmpty() ){
                                provider =  (ProviderDto)providers.get(0);
                                community.setProviders(null);
                        } else {
                                logger.logp(Level.SEVERE, CacheDao.class.getName(), "loadCommunityCache", "err.dao.noproviders", new String[] {community.getName()});
                                throw new DaoException();
                        }
                        for (int i = 0; i < domains.size(); i++) {
                                DomainDto domain = domains.get(i);
                                // Validate that the domain is in correct format before adding to list
                                if (validateDomain(domain.getName()))       		
                                	domainlist.add(domain.getName());
                        }
                        List connections = dataMapper.getAssociatedObjects(ConnectionDto.class, provider);
                        provider.setConnections(null);
                        ConnectionDto connection = null;
                        // Only the first connection of the provider is used. A provider with no
                        // connections aborts the load.
                        if( connections.size() > 0 ) {
                                connection = (ConnectionDto)connections.get(0);
                        } else { 
                                logger.logp(Level.SEVERE, CacheDao.class.getName(), "loadCommunityCache", "err.dao.noconnections", new String[] {provider.getName()});
                                throw new DaoException();
                        }
               
                        if( connection != null) {	
                                dataMapper.getAssociatedObjects(ConnpropDto.class, connection);
                                provider.setConnection(connection);
                                // These reverse entries, connection oid to community oid and
                                // provider oid to community oid, live in the configuration cache
                                // rather than the community cache.
                                cache.put(connection.getOid(), community.getOid());                 			
                        }

                        String cUid = provider.getCUid();
                        // The provider's connector is fetched through the connector DAO by the
                        // provider's connector UID.
                        provider.setProtocolConnector((ConnectorDto)daofactory.getConnectorDao().getByUid(cUid));                   
                        community.setProvider(provider);
                        cache.put(provider.getOid(), community.getOid());
                        community.setDomains(domainlist);     
                        dataMapper.getAssociatedObjects(CommpropDto.class, community); 
                        tempList.add(community.getOid());
                        commcache.put(community.getOid(), community);
                                                                             
                }
                // Any exception inside the loop, including the no-provider and no-connection
                // cases, is logged once more and rethrown wrapped. The UID list and the listeners
                // are then never set up.
                commcache.put(COMMUNITY_UIDS, tempList);
                commcache.enableListener(true);
                commcache.addChangeListener(_changeCommListener );
                commcache.addInvalidationListener(_invCommListener);
        } catch (Exception e) {		
                logger.logp(Level.SEVERE, className, "loadCommunityCache", "err.dao.commcachenotloaded", new String[] {e.getLocalizedMessage()});
                throw new DaoException(e);
        }	
	}

  	// Validates that the domain is in correct format before adding to list
 	public boolean validateDomain(String domain)
	{
		// Rejects a lone "*" and any leading star not followed by a dot, so "*" and "*abc.com"
		// fail while "*.abc.com" passes. Only a leading star is checked here; stars elsewhere are
		// left to starsInSequence.
		if (domain.startsWith("*") && (domain.length() == 1 || domain.charAt(1) != '.'))
			return false;

		if (starsInSequence(domain) == true)
			return false;

		return true;
	}
	
  	// Validate that there are not multiple stars in a sequence for the domain.
	public boolean starsInSequence(String domain)
	{
      	boolean returnValue = false;
      	boolean previouswasstar = false;
      	// Stops at the first pair of adjacent stars. For example "a**b.com" returns true, while
      	// "*.a*b.com" returns false because its stars are never next to each other.
      	for (int i = 0; i < domain.length() && returnValue == false; i++) {
      		if (domain.charAt(i) == '*' && previouswasstar == true)
      			returnValue = true;
      		if (domain.charAt(i) == '*')
      			previouswasstar = true;
      		else
      			previouswasstar = false;				
		}
      	return returnValue;		
	}

	/**
	 * Loads the ACL entries into the ACL cache.
	 * @throws DaoException.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private void loadAclEntries() throws DaoException {

		List list = null;
		try {
			list = dataMapper.getListOfObjects(AclDto.class);
			Iterator<AclDto> iterator  = list.iterator();
			List<String> tempList = Collections.synchronizedList(new ArrayList<String>());
			while (iterator.hasNext()) {
				AclDto acl  = iterator.next();			

				String mv = acl.getMatchValue();
				String cuid = acl.getCommUid();
				String ruid = acl.getRtUid();
				String uid = acl.getOid();

				// Each ACL is stored twice: under the plain concatenation of match value,
				// community UID and route UID, and under its own oid.
				aclcache.put(mv + cuid + ruid, acl);
				tempList.add(uid);
				aclcache.put(uid,acl);	
			}
			aclcache.put(ACL_UIDS, tempList);	
		} catch (Exception e) {
			throw new DaoException(e);
		}	
	}

	/**
	 * Loads tables from the gateway database (ie. routes and ACL entries) into the DistributedMap
	 * @throws DaoException
	 */
	public void loadAclCache() throws DaoException {

		if(logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, className, "loadAclCache", "load ACL information");
		synchronized(getClass()){
			if (!isAclCacheLoaded) {
				if (aclcache == null) {
					try {
						aclcache = (DistributedMap)(new InitialContext().lookup(ACL_CACHE));
					} catch (NamingException e) {
						logger.logp(Level.SEVERE, className, "loadAclCache", "err.dao.aclcachenotloaded");
						throw new DaoException(e);
					}
				}
				
				if (aclcache != null ) {
					try {
						loadRoutes();
						// Routes are loaded before ACL entries. isAclCacheLoaded becomes true only
						// if both succeed.
						loadAclEntries();
						
					} catch (Exception e) {
						logger.logp(Level.SEVERE, className, "loadAclCache", "err.dao.aclcachenotloaded");
						throw new DaoException(e);
					}
					
					isAclCacheLoaded = true;
					
				}
			}
			else {
				logger.logp(Level.FINE, className, "loadAclCache", "The RTC Gateway access control cache has already been loaded.");
			}
			
		}
	}
	
	/**
	 * Inner class
	 * configuration cache change listener class 
	 * fires an event when a message handler, protocol connector, connection or community is changed.
	 */	
	static class CacheChangeListener implements ChangeListener {

			/**
			 * Listens for value changes and fires a config change event containing the value.
			 */
		public void cacheEntryChanged(ChangeEvent changeEvent) {

			ConfigChangeEvent event = null;
		
			int causeOfChange = changeEvent.getCauseOfChange();
			
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, className, "cacheEntryChanged", "cause: " + causeOfChange);
			
			event = new ConfigChangeEvent();
			
			// Only causes 1 (modify) and 2 (add) produce an event; every other cause is ignored.
			// The cause is copied unchanged into the event's reason.
			if (causeOfChange == 1  || causeOfChange == 2) {
			
				if (causeOfChange == 1) // modify entry
					event.setReason(1);		
				else if (causeOfChange == 2) //add entry
					event.setReason(2);
				Object obj = changeEvent.getValue();
				StringBuilder message;

				// A value of any other type still fires an event carrying the reason, but with no
				// id, value or type set.
				if (obj instanceof MsghandlerDto) {
					MessageHandler msghan = (MessageHandler) obj;					
					event.setId(msghan.getName());
					event.setValue(obj);
					event.setType(MessageHandler.class.getName());		
						
					if (logger.isLoggable(Level.FINEST)){
							
						message = new StringBuilder("Configuration has changed: ");
						message.append(" Message Handler ");
						message.append(event.getId());
						logger.logp(Level.FINEST, className, "cacheEntryChanged", message.toString());
					}
				} else if  (obj instanceof ConnectorDto) {
					// The value is a ConnectorDto and is cast to PConnector, so ConnectorDto has
					// to implement PConnector or this cast fails.
					PConnector connector = (PConnector) obj;					
					event.setId(connector.getName());
					event.setValue(obj);
					event.setType(PConnector.class.getName());		
				
					if (logger.isLoggable(Level.FINEST)) {
					
						message = new StringBuilder("Configuration has changed: ");
						message.append(" Connector ");
						message.append(event.getId());
						logger.logp(Level.FINEST, className, "cacheEntryChanged", message.toString());
					}
				} else if  (obj instanceof ConnectionDto) {
					// Connections are identified by host address rather than by name.
					Connection connection = (Connection) obj;				 
					event.setId(connection.getHostAddress());
					event.setValue(obj);
					event.setType(Connection.class.getName());		
				
					if (logger.isLoggable(Level.FINEST)){
				
						message = new StringBuilder("Configuration has changed: ");
						message.append(" Connection ");
						message.append(event.getId());
						logger.logp(Level.FINEST, className, "cacheEntryChanged", message.toString());
					}
				} else if (obj instanceof CommunityDto) {				
						Community community = (Community) obj;
						// Change events identify a community by UId, but removal events identify
						// it by name.
						event.setId(community.getUId());
						event.setValue(obj);
						event.setType(Community.class.getName());

						if (logger.isLoggable(Level.FINEST)){
							message = new StringBuilder("Configuration has changed: ");
							message.append(" Community ");
							message.append(event.getId());		
							logger.logp(Level.FINEST, className, "cacheEntryChanged", message.toString());
						}
				}

				NotifyConfigChange.getInstance().fireEvent(event);
			}
		} 
	}

/**
 * cache invalidation listener 
 * fires an event when an invalidation occurs.
 *
 */		
static class CacheInvalidationListener implements InvalidationListener {

	/**
	 * 
	 * Listens for value invalidations and fires a config change event containing the value.
	 */
	public void fireEvent(InvalidationEvent ie) {
		
		ConfigChangeEvent event = null;
		
		int causeOfInvalidation = ie.getCauseOfInvalidation();

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, className, "fireEvent", "cause:" + causeOfInvalidation);

		// Only cause 1 (remove) is handled, and it becomes reason 3 carrying the removed value. All
		// other invalidation causes are ignored.
		if (causeOfInvalidation == 1) { // remove Entry

			event = new ConfigChangeEvent();
			event.setReason(3);
			Object value = ie.getValue();
			event.setValue(value);
			if (value instanceof MsghandlerDto) {
				MsghandlerDto msghan = (MsghandlerDto) value;
				
				event.setId(msghan.getName());
				event.setType(MessageHandler.class.getName());		
				

			} else if (value instanceof ConnectorDto) {
				ConnectorDto connector = (ConnectorDto) value;
				event.setId(connector.getName());
				event.setType(PConnector.class.getName());
				
			} else if (value instanceof ConnectionDto){
				ConnectionDto connection = (ConnectionDto) value;			
				event.setId(connection.getHostAddress());
				event.setType(Connection.class.getName());
			} else if (value instanceof CommunityDto) {
				CommunityDto community =  (CommunityDto) value;
				event.setId(community.getName());
				event.setType(Community.class.getName());				
			}

			if (logger.isLoggable(Level.FINEST)) 
				logger.logp(Level.FINEST, className, "fireEvent", "type: " + event.getType() + " removed" + "notifyconfigChange...");
			NotifyConfigChange.getInstance().fireEvent(event);
		}
	} 
}


	/**
	 * Clears the DistributedMap cache.
	 * @throws NamingException caused by a possible invalid initial context parameter
	 */
	public void clearCache() throws NamingException {
		InitialContext ctx = new InitialContext();
	
		if (cache == null) {
			cache = (DistributedMap) ctx.lookup(CONFIG_CACHE);
		}
		if (commcache == null) {
			commcache = (DistributedMap) ctx.lookup(COMM_CACHE);
		}
		if (domcache == null) {
			domcache = (DistributedMap) ctx.lookup(DOM_CACHE);
		}
		// The loaded flags are not reset here. After clearing, loadCache treats the caches as
		// loaded until forceLoadCache is called.
		cache.clear();
		commcache.clear();
		domcache.clear();
	}

	/**
	 * Clears the DistributedMap cache. Clears all objects that have been entered into the cache while the server is running.
	 * @throws NamingException caused by a possible invalid initial context parameter
	 */
	public void clearAclCache() throws NamingException {
		if (aclcache == null) {
			aclcache = (DistributedMap)(new InitialContext().lookup(ACL_CACHE));
		}
		aclcache.clear();
	}
	
	/**
	 * forces the Gateway to load RTC Gateway configuration cache (regardless of the isCacheLoaded flag)
	 * 
	 * @throws DaoException if the cache cannot be loaded
	 */
	public void forceLoadCache() throws DaoException {
		// The flag is reset outside the lock that loadCache takes. The reload then runs under that
		// lock as usual.
		isCacheLoaded = false;
		loadCache();
	}
	/**
	 * Returns the configuration cache .
	 * @return DistributedMap configuration cache.
	 */
	public static DistributedMap getConfigCache(){
		// Returns null until the cache has been looked up by a load or a clear.
		return cache;
	}
	/**
	 * Returns the community cache.
	 * @return DistributedMap community cache. 
	 */
	public static DistributedMap getCommCache(){
		return commcache;
	}
	/**
	 * Returns the domain cache.
	 * @return DistributedMap domain cache.
	 */
	public static DistributedMap getDomCache(){
		return domcache;
	}
	/**
	 * Returns the Acl cache.
	 * @return DistributedMap Acl cache.
	 */
	public static DistributedMap getAclCache(){
		return aclcache;
	}
	/**
	 * Forces the Gateway to load RTC Gateway Acl cache (regardless of the isAclCacheLoaded flag).
	 * @throws DaoException if the cache cannot be loaded
	 */
	public void forceLoadAclCache() throws DaoException {
		// Same pattern as forceLoadCache, applied to the ACL cache.
		isAclCacheLoaded = false;
		loadAclCache();
	}

}
