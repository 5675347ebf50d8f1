/*
 * Keeps protocol connector records in the database through the data mapper and mirrors them in a
 * distributed config cache. Each connector sits in that cache under its oid, and an ordered list
 * of oids sits under the key "ConnectorUidsArray". Reads use only the cache: getConnectors walks
 * that list and resolves each oid with getByUid, and the name and protocol-type lookups scan its
 * result. Writes persist first and then touch the cache, and update can also push the connector
 * into cloned entries of the community cache. All state is static, so every instance shares the
 * same caches and DAOs.
 */
package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.PConnector;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.ConnectorDto;
import com.ibm.rtc.gateway.service.dto.CpropDto;
import com.ibm.rtc.gateway.service.dto.ProviderDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectorDao{

	private static final String className = ConnectorDao.class.getName();
	private static final Logger logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(ConnectorDao.class));
	private static DataMapper dataMapper = DataMapper.getInstance();
	/**
	 * The config cache holds both the connectors and the oid list; commcache holds community
	 * entries keyed by community oid, and update rewrites them.
	 */
	private static DistributedMap cache = CacheDao.getConfigCache();
	private static DistributedMap commcache = CacheDao.getCommCache();
	private static DaoFactory daofactory = DaoFactory.getInstance();
	private static CommunityDao commdao = daofactory.getCommunityDao();
	private static ProviderDao provdao = daofactory.getProviderDao();
	
	/**
	 * Returns an empty array when no oid list is cached. Otherwise it returns one slot per list
	 * entry, in list order, each filled by getByUid, so an oid with no cached connector gives a
	 * null slot.
	 */
	public PConnector[] getConnectors() {
		PConnector[] connectors = new PConnector[0];
		List list = (List)cache.get("ConnectorUidsArray");
		if (list != null) {
			connectors = new PConnector[list.size()];
			for (int i=0; i < list.size(); i++) {
				String key = (String) list.get(i);
				connectors[i] = getByUid(key);
			}
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(className, "getConnectors", connectors);
		return connectors;
	}

	/**
	 * Follows community to provider to protocol connector, and returns null if the community or
	 * its provider is not found.
	 */
	public PConnector getByCommunityUid(String communityUid) {
		CommunityDto community = null;
		community = commdao.getByUid(communityUid);
		PConnector connector = null;
		if (community != null) {
			ProviderDto providerdto = (ProviderDto) community.getProvider();
			if (providerdto != null) {
				connector = providerdto.getProtocolConnector();
			}
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(className, "getByCommunityUid", connector);
		return connector;
	}
	
	public PConnector getByUid(String uid) {
		return (PConnector) cache.get(uid);		
	}

	/**
	 * Returns the name of the first cached connector, in list order, whose protocol type equals
	 * the argument, or null if none does; e.g. with types 1 and 2 cached, asking for 3 returns
	 * null.
	 */
	public String getConnectorName(int protocolType) {
		String connectorName = null;
		PConnector[] connectors = getConnectors();
		for (int i = 0; i < connectors.length; i++) {
			PConnector connector = connectors[i];
			int docType = connector.getProtocolType();
			if (docType == protocolType) {
				connectorName = connector.getName();
				break;
			}
		}
		return connectorName;
	}
	
	/**
	 * Uses an exact, case-sensitive name match and the first match in list order wins; a null id
	 * returns null without reading the cache.
	 */
	public PConnector getByName(String connectorId) {
		PConnector connector = null;
		if (connectorId != null) {
			PConnector[] connectors = getConnectors();
			for (int i=0; i<connectors.length; i++) {
				PConnector candidate = connectors[i];
				if (candidate.getName().equals(connectorId)) {
					connector = candidate;
					break;
				}
			}
		}
		if (logger.isLoggable(Level.FINEST)) logger.exiting(className, "getByName", connector);
		return connector;
	}

	public void insert(PConnector connector) throws MappingException, SQLException {
		insert(connector, true, true); //by default always cache and persist
	}
	
	/**
	 * Persists before caching, and with cache set a connector whose oid is null is saved but not
	 * cached. The oid is appended only when a list already exists, so with no list the connector
	 * is reachable by getByUid but not by getConnectors. The list is put back after appending so
	 * the distributed map holds the change.
	 */
	public void insert(PConnector connector, boolean cache, boolean persist) throws MappingException, SQLException {
		if (connector == null) return;
		ConnectorDto connectordto = (ConnectorDto) connector;
		if (persist)
			dataMapper.saveObject(connectordto);
		if (cache) {
			String key = connectordto.getOid();
			if (key != null) {
				//insert in cache
		        ConnectorDao.cache.put(key, connector);
		        //add new key
		        List list = (List)ConnectorDao.cache.get("ConnectorUidsArray");
		        if (list != null) {
		        	list.add(key);
		        	ConnectorDao.cache.put("ConnectorUidsArray", list); 
		        }
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			Object[] params = new Object[3];
			params[0] = connector;
			params[1] = Boolean.toString(cache);
			params[2] = Boolean.toString(persist);
			logger.exiting(className, "insert", params);
		}
	}
		
	public void update(PConnector connector) throws MappingException, SQLException {
		update(connector, true, true, true); //update memory cache, db, and community memory cache
	}
	
	/**
	 * communityCache only takes effect when cache is true. Unlike insert, this leaves the oid list
	 * alone, so updating a connector that was never inserted does not make it show up in
	 * getConnectors.
	 */
	public void update(PConnector connector, boolean cache, boolean persist, boolean communityCache) throws MappingException, SQLException {
		if (connector == null) return;
		ConnectorDto connectordto = (ConnectorDto) connector;
		if (logger.isLoggable(Level.FINER)) {
			Object[] params = new Object[4];
			params[0] = connector;
			params[1] = Boolean.toString(cache);
			params[2] = Boolean.toString(persist);
			params[3] = Boolean.toString(communityCache);
			logger.entering(className, "update", params);
		}
		if (persist) {
			dataMapper.saveObject((ConnectorDto)connector);
		}
		if (cache) {
			if (communityCache) {
				//find all providers for this connector where it was set
				List providers=null;
				CommunityDto community=null;
				ProviderDto provider =null;

				providers = provdao.getProvidersByConnectorUid(connectordto.getOid());
				//find all custom protocol properties for this connector
				dataMapper.getAssociatedObjects(CpropDto.class, connectordto);
				if (providers != null) {
					CommunityDto communityCopy=null;
					ProviderDto providerCopy =null;
					// Matches each provider bound to this connector's oid to its community, then
					// clones the community and the provider. The provider clone gets this
					// connector, and the community clone replaces the cached community under its
					// oid.
					for (int i=0; i<providers.size(); i++) {
						provider = (ProviderDto) providers.get(i);
						if (provider != null) {
							String commuid = provider.getCommUid();
							community = commdao.getByUid(commuid);	
							if (community != null) {
								communityCopy = (CommunityDto) community.clone();
								providerCopy = (ProviderDto) provider.clone();
								//over write clones protocol connector with connector dto
								if (communityCopy != null && providerCopy != null) {
									providerCopy.setProtocolConnector(connectordto);
									communityCopy.setProvider(providerCopy);
									ConnectorDao.commcache.put(communityCopy.getOid(), communityCopy);
								}
							}
						}
					}
				}
			}
			//insert in cache
	        ConnectorDao.cache.put(connectordto.getOid(), connector);
		}
	}
	
	public void removeByUid(String uid) throws MappingException, SQLException {
		removeByUid(uid, true, true); //by default always cache and persist
	}
	
	/**
	 * Does nothing, not even the database delete, when the uid is null or has no connector in the
	 * config cache. With cache set it drops the connector entry, removes the oid from the list and
	 * writes the list back.
	 */
	public void removeByUid(String uid, boolean cache, boolean persist) throws MappingException, SQLException {
		if (logger.isLoggable(Level.FINER)) {
			Object[] params = new Object[3];
			params[0] = uid;
			params[1] = Boolean.toString(cache);
			params[2] = Boolean.toString(persist);
			logger.entering(className, "removeByUid", params);
		}
		if (uid!=null) {
			ConnectorDto connector = ( ConnectorDto) ConnectorDao.cache.get(uid);
			if (connector != null) {
				if (persist)
					dataMapper.deleteByOID(ConnectorDto.class, uid);
				if (cache) {
					//remove from cache
					ConnectorDao.cache.invalidate(uid);
					//delete key
		        	List list = (List) ConnectorDao.cache.get("ConnectorUidsArray");
		        	if (list != null) {
		        		list.remove(uid);
		        		ConnectorDao.cache.put("ConnectorUidsArray", list); 
		        	}
				}
			}
		}
	}
	
}
