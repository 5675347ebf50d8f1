/*
 * Keeps a community's custom properties in step between the database and the community cache.
 * Insert, update and remove each follow the same order: write the property through the DataMapper
 * when updateDB is set, then, when updateCache is set, rebuild the owning community's cache entry.
 * The owning community is found through CommunityDao by the property's community UID. The
 * community is cloned, the clone is passed to the DataMapper to gather its CommpropDto objects,
 * and the clone is stored back under the same UID.
 */
package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.rtc.gateway.service.dto.CommpropDto;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the data access methods for the community custom property
 * configuration items
 */
public class CommpropDao {

    //  The name of the class
    private static final String className = CommpropDao.class.getName();

    // Logger
    private static final Logger logger = 
        Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(CommpropDao.class));
    
    // Instantiate the cache
    private static DistributedMap commcache = CacheDao.getCommCache();

    // Instantiate the DataMapper
    private static DataMapper dataMapper = DataMapper.getInstance();

    // Initialize the dao
    private static DaoFactory daofactory = DaoFactory.getInstance();
    
    // Initialize the commdao
    private static CommunityDao commdao = daofactory.getCommunityDao();
    
    /**
     * Convenience form that both saves to the database and refreshes the cache.
     */
    public void insert(CustomProperty prop) throws MappingException, SQLException {
        this.insert(prop,true,true);
    }

    /**
     * Passing updateDB false with updateCache true refreshes the cached community without saving
     * this property first.
     */
    public void insert(CustomProperty prop, boolean updateCache, boolean updateDB) throws MappingException,
                                                                        SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "insert", new Object[] { String.valueOf(prop), Boolean.toString(updateCache),
                                                               Boolean.toString(updateDB)});
        }
        
        // A null property returns after the entry log, so nothing is saved or cached; any other
        // CustomProperty must be a CommpropDto or the cast below throws ClassCastException.
        if (prop==null) return;
        
        // Cast the property object
        CommpropDto cp = (CommpropDto)prop;
        
        // Insert the custom property in the database
        if (updateDB) dataMapper.saveObject(cp);

        // The database write comes first, so the associated properties gathered for the clone are
        // read after this property has been saved.
        if (updateCache) {
            // Get the community
            String commUid = cp.getCommUid();
            CommunityDto community = commdao.getByUid(commUid);
            // If the community UID has no cache entry, the cache is left alone even though the
            // database save has already happened.
            if (community!=null){
                // The cached community is not handed to the DataMapper; a clone is, and one put
                // then replaces the whole entry.
                CommunityDto commClone = (CommunityDto)community.clone();
                dataMapper.getAssociatedObjects(com.ibm.rtc.gateway.service.dto.CommpropDto.class,commClone);
                // update commcache
                commcache.put(commUid,commClone);
            }
        } //updatecache
    }

    /**
     * Convenience form with both flags true, matching insert(prop).
     */
    public void update(CustomProperty prop) throws MappingException, SQLException {
        this.update(prop,true,true);
    }

    /**
     * Same steps as insert; saveObject is used for both new and existing properties.
     */
    public void update(CustomProperty prop, boolean updateCache, boolean updateDB) throws MappingException,SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "update", new Object[] { String.valueOf(prop), Boolean.toString(updateCache),
                                                               Boolean.toString(updateDB) });
        }
        
        if (prop==null) return;
        
        // Cast the property object
        CommpropDto cp = (CommpropDto)prop;
        
        // Update the custom property in the database
        if (updateDB) dataMapper.saveObject(cp);

        
        if (updateCache) {
            // Get the community
            String commUid = cp.getCommUid();
            CommunityDto community = commdao.getByUid(commUid);
            if (community!=null){
                CommunityDto commClone = (CommunityDto)community.clone();
                dataMapper.getAssociatedObjects(com.ibm.rtc.gateway.service.dto.CommpropDto.class,commClone);
                // update commcache
                commcache.put(commUid,commClone);
            }
        } // update cache
    }

    public void remove(CustomProperty prop) throws MappingException, SQLException {
        this.remove(prop,true,true);
    }

    /**
     * Deletes by OID rather than by passing the object, so the property needs an OID to be
     * removed.
     */
    public void remove(CustomProperty prop, boolean updateCache, boolean updateDB) throws MappingException,SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "remove", new Object[] { String.valueOf(prop), Boolean.toString(updateCache),
                                                               Boolean.toString(updateDB) });
        }
        
        if (prop==null) return;
        
        // Cast the property object
        CommpropDto cp = (CommpropDto)prop;
        String oid = cp.getOid();
        
        // Without an OID neither the database nor the cache is touched, whatever the flags say.
        if (oid!=null) {
            // Remove the custom property from the database
            if (updateDB) dataMapper.deleteByOID(com.ibm.rtc.gateway.service.dto.CommpropDto.class, oid);

            
            // The community entry is rebuilt after the delete, so with updateDB true the deleted
            // property is already gone from the database when the clone's properties are gathered.
            if (updateCache) {
                // Get the community
                String commUid = cp.getCommUid();
                CommunityDto community = commdao.getByUid(commUid);
                if (community!=null){
                    CommunityDto commClone = (CommunityDto)community.clone();
                    dataMapper.getAssociatedObjects(com.ibm.rtc.gateway.service.dto.CommpropDto.class,commClone);
                    // update commcache
                    commcache.put(commUid,commClone);
                }
            } // update cache
        }

    }
}
