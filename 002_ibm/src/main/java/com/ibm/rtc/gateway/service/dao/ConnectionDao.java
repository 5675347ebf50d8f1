package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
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
 * Implements the data access methods for the connection configuration items
 */
public class ConnectionDao {

	//  The name of the class
    private static final String className = ConnectionDao.class.getName();

    // Logger
    private static final Logger logger = Logger.getLogger(className,
            LoggerMultiLangUtil.getRsrcBundleName(ConnectionDao.class));

    // Instantiate the DataMapper
    private static DataMapper dataMapper = DataMapper.getInstance();
    
    // Instantiate the cache
    private static DistributedMap cache = CacheDao.getConfigCache();
    private static DistributedMap commcache = CacheDao.getCommCache();
    
    // Initialize the dao
    private static DaoFactory daofactory = DaoFactory.getInstance();
    
    // Initialize the commdao, connectiondao and provdao
    private static CommunityDao commdao = daofactory.getCommunityDao();
    private static ConnectionDao connectiondao = daofactory.getConnectionDao();
    private static ProviderDao provdao = daofactory.getProviderDao();
    
    /**
     * Reads the OID to community UID entry from the config cache, which CommunityDao.loadFromDB
     * and insert fill. With no entry the UID is null, and the result depends on the commcache
     * lookup.
     */
    public CommunityDto getCommunityGrandparent(String oid){

    	// Initialize the community to be retrieved
    	CommunityDto community = null;
    	
    	if (oid!=null){
    		
    		// Return the community from the cache
            String uid = (String)cache.get(oid);
            community = commdao.getByUid(uid);
    	}

        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST,
                        className,
                        "getCommunityGrandparent",
                        String.valueOf(community),
                        oid);
        }

        return community;
    }
    
    /**
     * Shorthand for writing both the database and the cache.
     */
    public void insert(RTCServer server) throws MappingException,
    									SQLException{
    	this.insert(server, true,true);
    }
    
    public void insert(RTCServer server,boolean updateCache, boolean updateDB) throws MappingException,
                                        SQLException{
    	
    	if (logger.isLoggable(Level.FINER)) {
            logger.entering(className,
                            "insert",
                            new Object[] { server, Boolean.toString(updateCache),Boolean.toString(updateDB) });
        }
    	
    	if (server==null){
            return;
        }
    	
    	// Cast the server
    	ConnectionDto conn = (ConnectionDto) server;
    	
    	if (updateDB) dataMapper.saveObject(conn);
    	
    	// The parent is found through the provider's OID, because the new connection has no OID
    	// mapping in the cache yet; line 875 adds that mapping.
    	if (updateCache) {
            // Get the community
            CommunityDto community =  provdao.getParentCommunity(conn.getProvUid());
            if (community != null) {
                // Get the Provider
                ProviderDto provider = (ProviderDto) community.getProvider();
                if (provider != null) {
                    
            		// The clones are changed and stored, so readers still holding the old cached
            		// community keep a consistent view.
            		CommunityDto clonedComm = (CommunityDto) community.clone();
                	ProviderDto clonedProv = (ProviderDto) provider.clone();

                	clonedProv.setConnection(conn);
                	clonedComm.setProvider(clonedProv);
                	
                	// Update the cache entry for this community
                    commcache.put(community.getOid(), clonedComm);
                    cache.put(conn.getOid(),community.getOid());
                    
                }
            }
    	}
    }
    
    public void update(RTCServer server)throws MappingException,
    					SQLException{
    	this.update(server,true,true);
    }
    
    /**
     * Unlike insert, the parent is found through the connection's own OID, so a connection never
     * mapped in the config cache leaves the cache unchanged.
     */
    public void update(RTCServer server, boolean updateCache, boolean updateDB)throws MappingException,
                                        SQLException{
    	if (logger.isLoggable(Level.FINER)) {
            logger.entering(className,
                            "update",
                            new Object[] { server, Boolean.toString(updateCache),Boolean.toString(updateDB) });
        }
    	
    	if (server==null){
            return;
        }
    	
    	// Cast the server
    	ConnectionDto conn = (ConnectionDto) server;
    	
        // Update the database first
        if (updateDB) dataMapper.saveObject(conn);

        if (updateCache) {
        	
        	// Get the community
            CommunityDto community =  connectiondao.getCommunityGrandparent(conn.getOid());
            if (community != null) {
                // Get the Provider
                ProviderDto provider = (ProviderDto) community.getProvider();
                if (provider != null) {
                	// Clone the community and provider objects
                    CommunityDto commClone = (CommunityDto)community.clone();
                    ProviderDto provClone = (ProviderDto)provider.clone();
                    // Get the connection properties and make sure they're part of the connection object    
                    dataMapper.getAssociatedObjects(ConnpropDto.class, conn);
 
                    // Reset the information of the connection
                    provClone.setConnection(conn);

                    // Reset the provider
                    commClone.setProvider(provClone);

                    // Update the cache entry for this community
                    commcache.put(community.getOid(), commClone);
                }
            }
        }
    }
    
    /**
     * Shorthand for deleting from both the database and the cache.
     */
    public void removeByUid (String oid) throws MappingException,SQLException{
    	this.removeByUid(oid, true, true);
    }
    
    public void removeByUid (String oid, boolean updateCache, boolean updateDB) throws MappingException,SQLException{
    	
    	if (logger.isLoggable(Level.FINER)) {
            logger.entering(className,
                            "removeByUid",
                            new Object[] { oid, Boolean.toString(updateCache),Boolean.toString(updateDB) });
        }
    	
    	if (oid==null){
            return;
        }
    	
        // The database delete does not depend on the cache. The OID to community mapping in the
        // config cache is kept, which the cache lookup below relies on even after the delete.
        if (updateDB) dataMapper.deleteByOID(ConnectionDto.class, oid);
        
        if (updateCache) {
        	
        	// Get the community
            CommunityDto community =  connectiondao.getCommunityGrandparent(oid);
            if (community != null) {
                // Get the provider associated with the community
                ProviderDto provider = (ProviderDto) community.getProvider();
                if (provider != null) {
               
                	// Clone the community and provider objects
                    CommunityDto clonedComm = (CommunityDto)community.clone();
                    ProviderDto clonedProv = (ProviderDto)provider.clone();
                	
      
                    // Reset the information of the connection
                    clonedProv.setConnection(null);
                    
                    // Reset the provider
                    clonedComm.setProvider(clonedProv);
                    
                    // Update the cache entry for this community
                    commcache.put(community.getOid(), clonedComm);
                }
            }
        }        
    }

}
