package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.ConfigurationManager;
import com.ibm.rtc.gateway.service.dto.CmDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the data access methods for the configuration manager configuration items
 */
public class CmDao {

//	 The name of the class
	private static final String className = CmDao.class.getName();

    // Logger
    private static final Logger logger = Logger.getLogger(className,
                                                                    LoggerMultiLangUtil.getRsrcBundleName(CmDao.class));

    // Instantiate the cache
    private static DistributedMap cache = CacheDao.getConfigCache();
    
    // Instantiate the DataMapper
    private static DataMapper dataMapper = DataMapper.getInstance();
    
    // Initialize the dao
    private static DaoFactory daofactory = DaoFactory.getInstance();
    
    // Initialize the cachedao
    private static CacheDao cachedao = daofactory.getCacheDao();

    /**
     * Gets the value of the maximum number of IM sessions that can be used by
     * users in the intersection of all communities.
     * 
     * @return The maximum number of IM sessions to use
     */
    public int getMaxIMSessions() {

    	// Get the UID of the configuration manager
        String cmId = cachedao.getConfigurationManagerUID();
        
        // Get the configuration manager out of the distributed map cache an return the maximum number of IM sessions
        int maxSessions = (int) ((CmDto) cache.get(cmId)).getMaximumIMSessions();

        // Print out info when logger is enabled
        if (logger.isLoggable(Level.FINER))
            logger.logp(Level.FINER, className, "getMaxIMSessions", Integer.toString(maxSessions));

        // Return value
        return maxSessions;
    }

    /**
     * Gets the value of the maximum number of presence subscription sessions that
     * can be used by users in the intersection of all communities.
     * 
     * @return The maximum number of presence subscription sessions to use
     */
    public int getMaxSubscriptions() {

    	// Get the UID of the configuration manager
        String cmId = cachedao.getConfigurationManagerUID();
        
        // Get the configuration manager out of the distributed map cache an return the maximum number of presence sessions
        int maxSubs = (int) ((CmDto) cache.get(cmId)).getMaximumPresenceSessions();

        // Print out info when logger is enabled
        if (logger.isLoggable(Level.FINER))
            logger.logp(Level.FINER, className, "getMaxSubscriptions", Integer.toString(maxSubs));

        // Return value
        return maxSubs;
    }

    /**
     * Returns the singleton instance of the Configuration Manager
     */
    public ConfigurationManager get() {

        // Get the cm UID and call getByUid()
        String cmId = cachedao.getConfigurationManagerUID();
        // A null UID is passed through; getByUid then returns null rather than failing.
        return getByUid(cmId);
    }

    /**
     *  Gets the configuration manager , from cache
     */
    private ConfigurationManager getByUid(String cmId) {

        // Initialize Configuration manager
        ConfigurationManager cm = null;

        // Make sure the cmId is non-null
        if (cmId != null) {

        	// Get the fully configured configuration manager out of the distributed cache map
            cm = (ConfigurationManager) cache.get(cmId);
        }

        // Null when the UID is null or the cache holds no entry for it; callers must check before
        // use.
        return cm;
    }

    /**
     *  Path to update the Configuration Manager in the DB
     * 
     * @param cm
     * @throws MappingException
     * @throws SQLException
     */
    public void update(ConfigurationManager cm) throws MappingException, SQLException {
        // A null configuration manager is ignored, so neither the database nor the cache changes.
        if (cm != null) {

            // Cast the configuration manager
        	CmDto cmDto = (CmDto) cm;
        	
        	// Send the configuration manager to the DataMapper to save in the DB
        	dataMapper.saveObject(cmDto);

            // Update the cache
            cache.put(cmDto.getOid(), cmDto);
        }
    }
}
