/*
 * Keeps gateway providers in step across the database and two distributed caches, where each
 * provider is held inside the community that owns it. The config cache maps a provider oid to the
 * oid of its community. The community cache maps a community oid to a CommunityDto that carries at
 * most one provider. insert writes both cache entries, and getParentCommunity follows the first
 * entry to reach the community, so update and removeByUid can only reach a cached community after
 * insert has linked it. Each write method has a two-flag form that chooses database and cache
 * work, and a one-argument form that does both.
 */
package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.Provider;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.ConnectorDto;
import com.ibm.rtc.gateway.service.dto.ProviderDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProviderDao{
	private static final String className = ProviderDao.class.getName();
    private static final Logger logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(ProviderDao.class));
	
	/**
	 * Every field is static, so all instances share these DAOs and caches, which are taken from
	 * their singletons once when the class is initialised.
	 */
	private static DataMapper dataMapper = DataMapper.getInstance();
    private static DistributedMap cache = CacheDao.getConfigCache();
    private static DistributedMap commcache = CacheDao.getCommCache();
    private static DaoFactory daofactory = DaoFactory.getInstance();
    private static CommunityDao commdao = daofactory.getCommunityDao();
    private static ConnectorDao connectordao = daofactory.getConnectorDao();
    
    
    /**
     * Does two lookups: the provider oid becomes a community oid through the config-cache entry
     * written by insert, and that oid is then resolved by the community DAO. A null argument skips
     * both lookups and returns null.
     */
    public CommunityDto getParentCommunity(String imGatewayUid) throws SQLException,
            MappingException {
    	CommunityDto community = null;
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "getParentCommunity", imGatewayUid);
        }
        if ( null != imGatewayUid )
        {
        	String commUid = (String)cache.get(imGatewayUid);
        	community = commdao.getByUid(commUid);        		
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "getParentCommunity", community);
        }
        return community;
    }
    
    /**
     * Scans every community the community DAO returns and collects the provider of each community
     * whose connector uid equals the argument, so each community adds at most one entry. For
     * example, with three communities whose providers have connector uids "c1", "c2" and "c1", a
     * call with "c1" returns those two providers in community order. A null argument returns an
     * empty list.
     */
    public List getProvidersByConnectorUid( String connectorUid )
    {
    	if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "getProvidersByConnectorUid", connectorUid);
        }
    	List providers = new ArrayList();
    	if( null != connectorUid )
    	{
    		List comm = (List)commdao.getCommunities();
    		for( int i=0; i< comm.size(); i++ )
    		{
    			CommunityDto dto = (CommunityDto)comm.get(i);
    			if( null != dto )
    			{
    				ProviderDto pdto = (ProviderDto)dto.getProvider();
    				if( null != pdto )
    				{
    					String uid = pdto.getCUid();
    					if(null != uid && connectorUid.equals(uid) ) {
    						providers.add(pdto);	
    					}
    				}
    			}
    		}
    	}
    	if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "getProvidersByConnectorUid", providers);
        }
    	return providers;
    }

    public void update(Provider dto) throws MappingException, SQLException {
        // Both flags are true, so the provider is saved to the database and the cached community
        // is refreshed.
        update(dto, Boolean.TRUE.booleanValue(), Boolean.TRUE.booleanValue());
    }

    public void update(Provider ent,
    		boolean update_cache, boolean save_db ) throws MappingException,
            SQLException {
        if (logger.isLoggable(Level.FINER))
        	logger.entering(
        					className,
        					"update",
        					new Object[] { ent,
        								   Boolean.toString(update_cache),
        								   Boolean.toString(save_db)
        								 }
                           );

        if (null == ent) {
            return;
        }

        // The cast requires the Provider to be a ProviderDto.
        ProviderDto dto = (ProviderDto)ent;
        if ( save_db )
        {
        	dataMapper.saveObject(dto);
        }
        
        if ( update_cache )
        {
        	// The cached community is cloned and the copy is put back under the same community
        	// oid, instead of changing the object the DAO returned. The connection and protocol
        	// connector are copied from the provider already cached onto the incoming dto, after
        	// the database save, so the cached copy keeps them.
        	CommunityDto old_dto = getParentCommunity(dto.getOid());
        	if( null != old_dto )
        	{
        		CommunityDto new_dto = (CommunityDto)old_dto.clone();
        		ProviderDto pdto = (ProviderDto)old_dto.getProvider();
        		dto.setConnection(pdto.getConnection());
        		dto.setProtocolConnector(pdto.getProtocolConnector());
                new_dto.setProvider(dto);
                commcache.put(new_dto.getOid(), new_dto);
        	}
        }
    }

    public void removeByUid(String oid) throws MappingException, SQLException {
        removeByUid(oid, Boolean.TRUE.booleanValue(), Boolean.TRUE.booleanValue());
    }

    public void removeByUid(
    		String oid,
    		boolean update_cache,
    		boolean remove_db )throws MappingException, SQLException {
        if (logger.isLoggable(Level.FINER))
        	logger.entering(
        					className,
        					"removeByUid",
        					new Object[]{
        								 oid,
        								 Boolean.toString(update_cache),
        								 Boolean.toString(remove_db)
        								}
        				  );
        if (null == oid) {
            return;
        }
       	if( remove_db )
       	{
       		dataMapper.deleteByOID(ProviderDto.class, oid);
       	}
       	if( update_cache )
        {
       		// The community is found through the provider-to-community entry, so that entry is
       		// invalidated only after the copy with no provider has replaced the cached community.
       		// If no community is found, both caches are left as they were.
       		CommunityDto dto = getParentCommunity(oid);
       		if( null != dto )
       		{
       			CommunityDto new_dto = (CommunityDto)dto.clone();
       			new_dto.setProvider(null);
       			commcache.put(new_dto.getOid(), new_dto);
       			cache.invalidate(oid);
       		}
        }
    }

    public void insert(Provider dto) throws MappingException, SQLException {
        insert(dto, Boolean.TRUE.booleanValue(), Boolean.TRUE.booleanValue());
    }

    public void insert( Provider ent,
    				    boolean update_cache,
    				    boolean save_db )throws MappingException, SQLException {
        if (logger.isLoggable(Level.FINER))
        	logger.entering(
        					className,
        					"insert",
        					new Object[]{
        								  ent,
        								  Boolean.toString(update_cache),
        								  Boolean.toString(save_db)
        								}
        				   );

        if (ent == null) {
            return;
        }
        ProviderDto dto = (ProviderDto)ent;
       	if( save_db ) {
       		dataMapper.saveObject(dto);
        } 
       	if( update_cache ) {
       		// Unlike update, the community is looked up by the dto's own community uid, because
       		// the provider-to-community entry does not exist yet. The protocol connector is loaded
       		// by the dto's connector uid. The final put records the entry that getParentCommunity,
       		// update and removeByUid read later. If the community is not found, nothing is cached.
       		CommunityDto comm = commdao.getByUid(dto.getCommUid());
       		if( null != comm ) {
       			CommunityDto new_comm = (CommunityDto)comm.clone();
       			dto.setProtocolConnector((ConnectorDto)connectordao.getByUid(dto.getCUid()));
       			new_comm.setProvider(dto);
       			commcache.put(new_comm.getOid(), new_comm);
       			cache.put(dto.getOid(), new_comm.getOid());
       		}
       	} 
    }
}
