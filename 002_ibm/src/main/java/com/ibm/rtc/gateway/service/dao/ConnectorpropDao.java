package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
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

/**
 * Keeps connector custom properties in step across the database, the connector entry in the config
 * cache and every community cache entry whose provider uses that connector.
 */
public class ConnectorpropDao {

	private static final String className = ConnectorpropDao.class.getName();
	private static final Logger logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(ConnectorpropDao.class));
	private static DataMapper dataMapper = DataMapper.getInstance();
	private static DistributedMap cache = CacheDao.getConfigCache();
	private static DistributedMap commcache = CacheDao.getCommCache();
	private static DaoFactory daofactory = DaoFactory.getInstance();	
	private static CommunityDao commdao = daofactory.getCommunityDao();
	private static ConnectorDao connectordao = daofactory.getConnectorDao();
	private static ProviderDao provdao = daofactory.getProviderDao();	
	
	public void insert(CustomProperty cprop) throws MappingException, SQLException{
		this.insert(cprop, true, true); //by default always cache and persist
	}

	public void insert(CustomProperty cprop, boolean cache, boolean persist) throws MappingException, SQLException{
		if (logger.isLoggable(Level.FINER)) {
			Object[] params = new Object[3];
			params[0] = (cprop!=null?cprop.toString():null);
			params[1] = Boolean.toString(cache);
			params[2] = Boolean.toString(persist);
			logger.entering(className, "insert", params);
		}
		// Throws ClassCastException for a CustomProperty that is not a CpropDto; null returns
		// after the entry log.
		CpropDto connectorpropdto = (CpropDto) cprop;
		if (connectorpropdto == null) { 
			return; 
		}
		if (persist) {
			// Saved before the caches are refreshed, so the reload below reads the new value.
			dataMapper.saveObject(connectorpropdto);
		}
		if (cache) {
			//get the connector for this custom property
			//update it
			//get all the community protocol connectors where this custom property is set
			ConnectorDto connectordto = (ConnectorDto) connectordao.getByUid(connectorpropdto.getCUid());
			ConnectorDto clone=null;
			if (connectordto!=null) {
				// A clone is refreshed rather than the cached connector, so other holders of the
				// old object keep it unchanged.
				clone = (ConnectorDto) connectordto.clone();
			}
			if (clone!=null) {
				//reload custom properties from db
				dataMapper.getAssociatedObjects(CpropDto.class, clone);		
				//insert connector clone in cache
				ConnectorpropDao.cache.put(clone.getOid(), clone);
			}
			//get providers per community for the connector object
			List providers=null;
			if (connectordto!=null) {
				providers = provdao.getProvidersByConnectorUid(connectordto.getOid());
			}
			//insert connector clone in community cache
			CommunityDto community=null;
			ProviderDto provider =null;
			if (providers!=null) {
				CommunityDto communityCopy=null;
				ProviderDto providerCopy =null;
				for (int i=0; i<providers.size(); i++) {
					provider = (ProviderDto) providers.get(i);
					if (provider != null) {
						String commuid = provider.getCommUid();
						community = commdao.getByUid(commuid);	
						if (community != null) {
							communityCopy = (CommunityDto) community.clone();
							providerCopy = (ProviderDto) provider.clone();
							//over write clones protocol connector with connector clone
							if (communityCopy != null && providerCopy !=null) {
								// Every community of this connector is repointed at the same
								// refreshed clone.
								providerCopy.setProtocolConnector(clone); 
								communityCopy.setProvider(providerCopy);
								commcache.put(communityCopy.getOid(), communityCopy);
							}
						}
					}
				}
			}
		}
	}
	
	public void update(CustomProperty cprop) throws MappingException, SQLException{
		this.update(cprop, true, true); //by default always cache and persist
	}

	public void update(CustomProperty cprop, boolean cache, boolean persist) throws MappingException, SQLException{
		if (logger.isLoggable(Level.FINER)) {
			Object[] params = new Object[3];
			params[0] = (cprop!=null?cprop.toString():null);
			params[1] = Boolean.toString(cache);
			params[2] = Boolean.toString(persist);
			logger.entering(className, "update", params);
		}
		CpropDto connectorpropdto = (CpropDto) cprop;
		if (connectorpropdto == null) { 
			return;
		}
		if (persist) {
			dataMapper.saveObject(connectorpropdto);
		}
		if (cache) {
			//get the connector for this custom property
			//update it
			//get all the community protocol connectors where this custom property is set
			ConnectorDto connectordto = (ConnectorDto) connectordao.getByUid(connectorpropdto.getCUid());
			ConnectorDto clone=null;
			if (connectordto!=null) {
				clone = (ConnectorDto) connectordto.clone();
			}
			if (clone !=null ) {
				//reload custom properties from db
				dataMapper.getAssociatedObjects(CpropDto.class, clone);
				//insert connector clone in cache
				ConnectorpropDao.cache.put(clone.getOid(), clone);
			}
			//get providers per community for the connector object
			List providers=null;
			if (connectordto!=null) {
				providers = provdao.getProvidersByConnectorUid(connectordto.getOid());
			} 
			
			//insert connector clone in community cache
			CommunityDto community=null;
			ProviderDto provider =null;
			if (providers!=null) {
				CommunityDto communityCopy=null;
				ProviderDto providerCopy =null;
				for (int i=0; i<providers.size(); i++) {
					provider = (ProviderDto) providers.get(i);				
					if (provider != null) {
						String commuid = provider.getCommUid();
						community = commdao.getByUid(commuid);	
						if (community != null) {
							communityCopy = (CommunityDto) community.clone();
							providerCopy = (ProviderDto) provider.clone();
							//over write clones protocol connector with connector clone
							if (communityCopy != null && providerCopy !=null) {
								providerCopy.setProtocolConnector(clone); 
								communityCopy.setProvider(providerCopy);
								commcache.put(communityCopy.getOid(), communityCopy);
							}
						}
					}
				}
			}
		}
	}
	
	public void remove(CustomProperty cprop) throws MappingException, SQLException{
		this.remove(cprop, true, true); //by default always cache and persist
	}
	

	public void remove(CustomProperty cprop, boolean cache, boolean persist) throws MappingException, SQLException{
		if (logger.isLoggable(Level.FINER)) {
			Object[] params = new Object[3];
			// Unlike insert and update, a null cprop throws NullPointerException here, even with
			// logging off at the cast below.
			params[0] = cprop.toString();
			params[1] = Boolean.toString(cache);
			params[2] = Boolean.toString(persist);
			logger.entering(className, "remove", params);
		}
		CpropDto connectorpropdto = (CpropDto) cprop;
		// A property with no oid is neither deleted nor reflected in the caches.
		String key = connectorpropdto.getOid();
		if (key == null) { 
			return; 
		}
		if (persist) {
			// Deleted first so the reload below no longer returns this property.
			dataMapper.deleteByOID(CpropDto.class, key);
		}
		if (cache) {
			//get the connector for this custom property
			//update it
			//get all the community protocol connectors where this custom property is set
			ConnectorDto connectordto = (ConnectorDto) connectordao.getByUid(connectorpropdto.getCUid());
			ConnectorDto clone=null;
			if (connectordto!=null) {
				clone = (ConnectorDto) connectordto.clone();
			}
			if (clone!=null) {
				//reload custom properties from db
				dataMapper.getAssociatedObjects(CpropDto.class, clone);
				//insert connector clone in cache
				ConnectorpropDao.cache.put(clone.getOid(), clone);
			}
			//get providers per community for the connector object
			List providers=null;
			if (connectordto!=null) {
				providers = provdao.getProvidersByConnectorUid(connectordto.getOid());
			} 
			//insert connector clone in community cache
			CommunityDto community=null;
			ProviderDto provider =null;
			if (providers!=null) {
				CommunityDto communityCopy=null;
				ProviderDto providerCopy =null;
				for (int i=0; i<providers.size(); i++) {
					provider = (ProviderDto) providers.get(i);				
					if (provider != null) {
						String commuid = provider.getCommUid();
						community = commdao.getByUid(commuid);	
						if (community != null) {
							communityCopy = (CommunityDto) community.clone();
							providerCopy = (ProviderDto) provider.clone();
							//over write clones protocol connector with connector clone
							if (communityCopy != null && providerCopy !=null) {
								providerCopy.setProtocolConnector(clone); 
								communityCopy.setProvider(providerCopy);
								commcache.put(communityCopy.getOid(), communityCopy);
							}
						}
					}
				}
			}
		}
	}
}
