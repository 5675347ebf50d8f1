package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.ConnectionDto;
import com.ibm.rtc.gateway.service.dto.ConnpropDto;
import com.ibm.rtc.gateway.service.dto.ProviderDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps connection custom properties in step across the database and the community cache entry
 * that owns the connection.
 */
public class ConnpropDao{

	private static final String className = ConnpropDao.class.getName();
	private static final Logger logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(ConnpropDao.class));
	private static DataMapper dataMapper = DataMapper.getInstance();
	private static DistributedMap commcache = CacheDao.getCommCache();
	private static DaoFactory daofactory = DaoFactory.getInstance();
	private static ConnectionDao connectiondao = daofactory.getConnectionDao();
	
	public void insert(CustomProperty cprop) throws MappingException, SQLException {
		this.insert(cprop, true, true);  //by default always cache and persist
	}

	public void insert(CustomProperty cprop, boolean cache, boolean persist) throws MappingException, SQLException{
		if (logger.isLoggable(Level.FINER)) {
			Object[] params = new Object[3];
			params[0] = (cprop!=null?cprop.toString():null);
			params[1] = Boolean.toString(cache);
			params[2] = Boolean.toString(persist);
			logger.entering(className, "insert", params);
		}

		// Throws ClassCastException for a CustomProperty that is not a ConnpropDto; null returns
		// early.
		ConnpropDto connectorpropdto = (ConnpropDto) cprop;
		if (connectorpropdto == null) {
			return; 
		}
		if (persist) {
			// Saved first so the reload into the connection clone picks up the change.
			dataMapper.saveObject(connectorpropdto);
		}
		if (cache) {
			//get the community object 
			CommunityDto communitydto = null;
			String connuid = connectorpropdto.getConnUid();
			// The community is found through the property's ConnUid; with no community, provider
			// or connection the database write still stands but the cache is left alone.
			communitydto = connectiondao.getCommunityGrandparent(connuid);
			if (communitydto==null) {
				 return;
			}
			
			//get the connection from the community object
			ProviderDto provider = (ProviderDto)communitydto.getProvider();
			if (provider == null ) {
				return;
			}
			ConnectionDto connection = (ConnectionDto) provider.getConnection();
			if (connection == null) {
				return;
			}
			
			//get the community copy
			CommunityDto communityclone = (CommunityDto) communitydto.clone();
			//get provider copy
			ProviderDto providerclone = (ProviderDto) provider.clone();
			//get connection copy 
			ConnectionDto connectionclone = (ConnectionDto)connection.clone();
			
			//reload the connection properties into the connection copy
			dataMapper.getAssociatedObjects(ConnpropDto.class, connectionclone);		
			
			//put the cloned connection in community
			providerclone.setConnection(connectionclone);
			
			//put the cloned provider in community
			communityclone.setProvider(providerclone);
			//put the community in the community cache
			commcache.put(communitydto.getOid(), communityclone);			
		}
	}
	
	public void update(CustomProperty cprop) throws MappingException, SQLException{
		this.update(cprop, true, true);  //by default always cache and persist
	}

	public void update(CustomProperty cprop, boolean cache, boolean persist) throws MappingException, SQLException{
		if (logger.isLoggable(Level.FINER)) {
			Object[] params = new Object[3];
			params[0] = (cprop!=null?cprop.toString():null);
			params[1] = Boolean.toString(cache);
			params[2] = Boolean.toString(persist);
			logger.entering(className, "update", params);
		}

		ConnpropDto connectorpropdto = (ConnpropDto) cprop;
		if (connectorpropdto == null) {
			return; 
		}
		if (persist) {
			dataMapper.saveObject(connectorpropdto);
		}
		if (cache) {
			//get the community object 
			CommunityDto communitydto = null;
			String connuid = connectorpropdto.getConnUid();
			communitydto = connectiondao.getCommunityGrandparent(connuid);
			if (communitydto==null) {
				 return;
			}
			
			//get the connection from the community object
			ProviderDto provider = (ProviderDto)communitydto.getProvider();
			if (provider == null ) {
				return;
			}
			ConnectionDto connection = (ConnectionDto) provider.getConnection();
			if (connection == null) {
				return;
			}
			
			//get the community copy
			CommunityDto communityclone = (CommunityDto) communitydto.clone();
			//get provider copy
			ProviderDto providerclone = (ProviderDto) provider.clone();
			//get connection copy 
			ConnectionDto connectionclone = (ConnectionDto)connection.clone();
			
			//reload the connection properties into the connection copy
			dataMapper.getAssociatedObjects(ConnpropDto.class, connectionclone);		
			
			//put the cloned connection in community
			providerclone.setConnection(connectionclone);
			
			//put the cloned provider in community
			communityclone.setProvider(providerclone);
			//put the community in the community cache
			commcache.put(communitydto.getOid(), communityclone);			
		}
	}
	
	public void remove(CustomProperty cprop) throws MappingException, SQLException{
		this.remove(cprop, true, true);  //by default always cache and persist
	}

	public void remove(CustomProperty cprop, boolean cache, boolean persist) throws MappingException, SQLException{
		if (logger.isLoggable(Level.FINER)) {
			Object[] params = new Object[3];
			params[0] = (cprop!=null?cprop.toString():null);
			params[1] = Boolean.toString(cache);
			params[2] = Boolean.toString(persist);
			logger.entering(className, "remove", params);
		}

		ConnpropDto connectorpropdto = (ConnpropDto) cprop;
		if (connectorpropdto == null) {
			return; 
		}
		// A property with no oid is neither deleted nor reflected in the cache.
		String key = connectorpropdto.getOid();
		if (key != null) {
			if (persist) {
				// Deleted before the reload so the refreshed connection no longer holds this
				// property.
				dataMapper.deleteByOID(ConnpropDto.class, key);
			}
			if (cache) {
				//get the community object 
				CommunityDto communitydto = null;
				String connuid = connectorpropdto.getConnUid();
				communitydto = connectiondao.getCommunityGrandparent(connuid);
				if (communitydto==null) {
					 return;
				}
				
				//get the connection from the community object
				ProviderDto provider = (ProviderDto)communitydto.getProvider();
				if (provider == null ) {
					return;
				}
				ConnectionDto connection = (ConnectionDto) provider.getConnection();
				if (connection == null) {
					return;
				}
				
				//get the community copy
				CommunityDto communityclone = (CommunityDto) communitydto.clone();
				//get provider copy
				ProviderDto providerclone = (ProviderDto) provider.clone();
				//get connection copy 
				ConnectionDto connectionclone = (ConnectionDto)connection.clone();
				
				//reload the connection properties into the connection copy
				dataMapper.getAssociatedObjects(ConnpropDto.class, connectionclone);		
				
				//put the cloned connection in community
				providerclone.setConnection(connectionclone);
				
				//put the cloned provider in community
				communityclone.setProvider(providerclone);
				//put the community in the community cache
				commcache.put(communitydto.getOid(), communityclone);			
			}
		}
	}
}
