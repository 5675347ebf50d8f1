package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.rtc.gateway.service.dto.HandpropDto;
import com.ibm.rtc.gateway.service.dto.MsghandlerDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the data access object provider for message handler property objects.
 *
 */
public class HandpropDao {
	
    private static final String className = HandpropDao.class.getName();
	private static final Logger logger = Logger.getLogger(className,
			LoggerMultiLangUtil.getRsrcBundleName(HandpropDao.class));

	private static DataMapper dataMapper = DataMapper.getInstance();
    private static DistributedMap cache = CacheDao.getConfigCache();
    private static DaoFactory daofactory = DaoFactory.getInstance();
    private static MessageHandlerDao handdao = 		
    				daofactory.getMessageHandlerDao();

    /**
     * Inserts the handler property object into the database and cache.
     * @param handprop The handler property object to insert.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred inserting the object into the database.
     */
    public void insert(CustomProperty handprop) throws MappingException, SQLException
    {
    	// The single-argument form writes both the database and the cache.
    	insert(handprop, true, true);
    }

    /**
     * Inserts the handler property object into the cache only; the database is not changed.
     * @param handprop The handler property object to insert.
     * @param addToCache Indicates whether to add the object to the cache.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred accessing the database.
     */
    public void insert(CustomProperty handprop, boolean addToCache) 
    			throws MappingException, SQLException
    {
    	// This form never writes the database; the default for addToDb is false here.
    	insert(handprop, addToCache, false);
    }
    
    /**
     * Inserts the handler property object into the database and cache.  This allows you to
     * choose not to insert in the database.
     * @param handprop The handler property object to insert.
     * @param addToCache Indicates whether to add the object to the cache.
     * @param addToDb Indicates whether to insert the object into the database.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred inserting the object into the database.
     */
    public void insert(CustomProperty handprop, boolean addToCache, boolean addToDb) 
    			throws MappingException, SQLException
    {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "insert", new Object[]{handprop, 
    				Boolean.toString(addToCache), Boolean.toString(addToDb)});
		}
        if(handprop == null) {
        	return;
        }
        HandpropDto handpropDto = (HandpropDto)handprop;
        
        //------begin db operations------
        if (addToDb) {
            dataMapper.saveObject(handpropDto);
        }
	    //------end db operations------
	    
	    //------begin cache operations------
	    //------careful--- do not remove these lines, you will be changing the config cache accidentally
        if (addToCache) {
		    //get message handler to update
		    String hanUid = handpropDto.getHandUid();
		    // The property is cached as part of its handler, so a handler not in the cache gets no
		    // cache update.
		    MsghandlerDto msgHandDto = (MsghandlerDto)handdao.getByUid(hanUid);
		    if (msgHandDto != null) {
		        // The handler is cloned and the clone replaces the cache entry, so readers holding
		        // the old object never see a partial change.
		        MsghandlerDto newMsgHandDto = (MsghandlerDto)msgHandDto.clone();
		        // The returned list is discarded; the refreshed cache entry relies on this call
		        // filling the clone's properties from the database.
		        dataMapper.getAssociatedObjects(HandpropDto.class, newMsgHandDto);
		        // a property kept out of the database joins the stored ones in the cache only
		        if (!addToDb) {
		        	newMsgHandDto.getHandprops().add(handpropDto);
		        }
		    	cache.put(hanUid, newMsgHandDto);	    	
		    }
        }
	    //------end cache operations------
    }

    /**
     * Updates the handler property object in the database and cache.
     * @param handprop The handler property object to update.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred updating the object in the database.
     */    
    public void update(CustomProperty handprop) throws MappingException, SQLException
    {
    	update(handprop, true, true);
    }   
    
    /**
     * Updates the handler property object in the database and cache.  This allows you to
     * choose not to update the database.
     * @param handprop The handler property object to update.
     * @param updateCache Indicates whether to update the object in the cache.
     * @param updateDb Indicates whether to update the object in the database.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred updating the object in the database.
     */
    public void update(CustomProperty handprop, boolean updateCache, boolean updateDb) 
    			throws MappingException, SQLException
    {
    	// Same flow as insert: save, then rebuild the cached handler from the database, with the
    	// passed property in place of the stored one when the database is not updated.
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "update", new Object[]{handprop, 
    				Boolean.toString(updateCache), Boolean.toString(updateDb)});
		}
        if(handprop == null) {
        	return;
        }
        HandpropDto handpropDto = (HandpropDto)handprop;
        
        //------begin db operations------
        if (updateDb) {
            dataMapper.saveObject(handpropDto);
        }
	    //------end db operations------
	    
	    //------begin cache operations------
	    //------careful--- do not remove these lines, you will be changing the config cache accidentally
	    //get message handler to update
	    String hanUid = handpropDto.getHandUid();
	    // The handler is looked up even when updateCache is false, but it is used only when
	    // updateCache is true.
	    MsghandlerDto msgHandDto = (MsghandlerDto)handdao.getByUid(hanUid);
	    if (msgHandDto != null && updateCache) {
	        MsghandlerDto newMsgHandDto = (MsghandlerDto)msgHandDto.clone();	        
	        dataMapper.getAssociatedObjects(HandpropDto.class, newMsgHandDto);
	        if (!updateDb) {
	        	newMsgHandDto.getHandprops().remove(handpropDto);
	        	newMsgHandDto.getHandprops().add(handpropDto);
	        }
	    	cache.put(hanUid, newMsgHandDto);	    	
	    }
	    //------end cache operations------
    }
    
    /**
     * Removes the custom property from the cache and database.  This performs operations both the cache and
     * database.
     * @param handprop The custom property to remove from the database.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred deleting the object from the database.
     */
    public void remove(CustomProperty handprop) throws MappingException, SQLException
    {
    	remove(handprop, true, true);
    }
    	
    /**
     * Removes the custom property from the cache and database.  If you choose to remove the property
     * from the database, then it is removed from the persistence area. This performs operations 
     * <b>individually</b> for cache and database, so it is a possibility that you provide appropriate
     * book keeping for the two.
     * @param handprop The custom property to remove from the database.
     * @param updateCache Indicates whether to update the cache, using these rules, if value is <b>true</b>
     * then update the cache, otherwise do not.
     * @param updateDb Indicates whether to remove the object from the database, using these rules, if value
     * is <b>true</b> then update the database, otherwise do not.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred deleting the object from the database.
     */
    public void remove(CustomProperty handprop, boolean updateCache, boolean updateDb) throws MappingException, SQLException
    {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "remove", handprop);
		}    	
    	if (handprop == null) {
    		return;
    	}
        HandpropDto handpropDto = (HandpropDto)handprop;

    	String oid = handpropDto.getOid();
    	
		// A property without an oid was never persisted, so nothing is done for either store.
		if(oid != null)
		{
			// The delete runs before the handler's properties are reloaded, so the rebuilt cache
			// entry omits the removed property; without the delete it is taken out of the entry.
			if (updateDb){
				//------start db ops
			    dataMapper.deleteByOID(HandpropDto.class, oid);
			    //------end db ops
			}
			
			if (updateCache) {		
				//get handler and update		
			    String hanUid = handpropDto.getHandUid();
			    MsghandlerDto msgHandDto = (MsghandlerDto)handdao.getByUid(hanUid);
			    if (msgHandDto != null) {
			        MsghandlerDto newMsgHandDto = (MsghandlerDto)msgHandDto.clone();		        
			        dataMapper.getAssociatedObjects(HandpropDto.class, newMsgHandDto);
			        if (!updateDb) {
			        	newMsgHandDto.getHandprops().remove(handpropDto);
			        }
			    	cache.put(hanUid, newMsgHandDto);	    	
			    }
			    //---end cache operations
			}
		}
    }
}
