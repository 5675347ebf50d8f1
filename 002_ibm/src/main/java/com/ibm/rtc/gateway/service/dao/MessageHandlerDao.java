package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.service.dto.HandpropDto;
import com.ibm.rtc.gateway.service.dto.MsghandlerDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a message handler object data access object provider.  This caches the handlers when they are
 * changed, for example, retrieved from the database or written to the database.
 *
 */
public class MessageHandlerDao {
	
    private static final String className = MessageHandlerDao.class.getName();
	private static final Logger logger = Logger.getLogger(className,
			LoggerMultiLangUtil.getRsrcBundleName(MessageHandlerDao.class));

	private static DataMapper dataMapper = DataMapper.getInstance();
    private static DistributedMap cache = CacheDao.getConfigCache();

    /**
     * Gets a list of all the message handler objects.
     * @return The list of message handler objects in the collection.
     */
    public Collection getMessagehandlers() {
    	
		// Returns a new Vector each call, never null; a listed uid that is no longer cached is
		// skipped.
		Vector messagehandlers;
		List<String> uids = (List<String>)cache.get("MsghandlerUidsArray");
		if (uids != null) {
			messagehandlers = new Vector(uids.size());
			for (int i=0; i < uids.size(); i++) {
				MessageHandler mh = getByUid(uids.get(i));
				if (mh != null)
					messagehandlers.add(mh);
			}
		} else {
			messagehandlers = new Vector();
		}
    	if (logger.isLoggable(Level.FINEST)) {
    		logger.logp(Level.FINEST, className, "getMessagehandlers", messagehandlers.toString());
		}    	
    	return messagehandlers;
    }

    /**
     * Retrieves a message handler retrieved by the given user unique id.
     * @param uid The user unique id for the message handler
     * @return The message handler or <code>null</code> if it was not found.
     */
    public MessageHandler getByUid(String uid)
    {
    	// The config cache is shared with other keys, so any uid not mapped to a handler throws
    	// ClassCastException here.
    	return ((MessageHandler)cache.get(uid));
    }
    
    /**
     * Gets a message handler object retrieved by the name given.
     * @param name The name to use as the search criteria for the message handler.
     * @return The message handler object or <code>null</code> if none were found.
     */    
    public MessageHandler getByName(String name) {
    	MessageHandler mh = null;
    	if (name != null) {
    		Collection messagehandlers = getMessagehandlers();
    		if (messagehandlers != null) {
		    	Iterator iter = messagehandlers.iterator();
		    	while (iter.hasNext() && mh == null) {
		    		MessageHandler tmp = (MessageHandler)iter.next();
		    		// Matching is case-insensitive and the first match in the uid list order wins;
		    		// a null cached entry is skipped and a null name throws.
		    		if (tmp != null && tmp.getName().equalsIgnoreCase(name))
		    			mh = tmp;
		    	}
    		}
    	}
    	if (logger.isLoggable(Level.FINEST)) {
    		logger.logp(Level.FINEST, className, "getByName", name, String.valueOf(mh));
		}
    	return mh;
    }
    
    /**
     * Gets a message handler object retrieved by the plugin id given.
     * @param pluginId The search criteria for the message handler.
     * @return The message handler or <code>null</code> if none were found.
     */     
    public MessageHandler getByPluginID(String pluginId) {
    	MessageHandler mh = null;
    	if (pluginId != null) {
    		Collection messagehandlers = getMessagehandlers();
    		if (messagehandlers != null) {
		    	Iterator iter = messagehandlers.iterator();
		    	while (iter.hasNext() && mh == null) {
		    		MessageHandler tmp = (MessageHandler)iter.next();
		    		// Case-insensitive; the first handler in the uid list order wins.
		    		if (tmp.getPluginID().equalsIgnoreCase(pluginId))
		    			mh = tmp;
		    	}
    		}
    	}
    	return (mh);            	
    }


    /**
     * Inserts the message handler object into the database and cache.
     * @param msghand The message handler to insert.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred inserting the object into the database.
     */
    public void insert(MessageHandler msghand) throws MappingException, SQLException
    {
    	// The default path saves to the database; overwrite=true updates only the cache.
    	insert(msghand, false); 
    }

    /**
     * Inserts the message handler object into the database and cache.  This gives the 
     * option of not saving to the database.
     * @param msghand The message handler to insert.
     * @param overwrite Indicates whether to skip saving the handler to the database and
     * only update the cache.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred inserting the object into the database.
     */
    public void insert(MessageHandler msghand, boolean overwrite) throws MappingException, SQLException
    {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "insert", new Object[]{msghand, Boolean.toString(overwrite)});
		}
        if(msghand == null) {
        	return;
        }
        MsghandlerDto msghandDto = (MsghandlerDto)msghand;
        
        if (overwrite == false) {
			//begin db ops
		    dataMapper.saveObject(msghandDto);
		    //end db ops
        }
	    
	    //------begin cache operations------
        String handUid = msghandDto.getOid();
		// An unsaved handler with no oid is not cached and is not added to the uid list.
		if(handUid != null)
		{	
		    cache.put(handUid, msghandDto);

		    //update array of ids
		    List<String> handarray = (List<String>)cache.get("MsghandlerUidsArray");
		    if (handarray != null) {
		    	handarray.add(handUid);
		    }
		    // When the uid list is absent this stores null under its key.
		    cache.put("MsghandlerUidsArray", handarray);
		}
		//------end cache operations------		
    }

    /**
     * Replaces the message handler object in the database and cache with the given message handler 
     * object.
     * @param msghand The message handler object to update.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred updating the database.
     */
    public void update(MessageHandler msghand) throws MappingException, SQLException
    {    	
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "update", msghand);
		}
        if(msghand == null) {
        	return;
        }
        MsghandlerDto msghandDto = (MsghandlerDto)msghand;
        //begin db ops
		dataMapper.saveObject(msghandDto);
		//end db ops

	    //------begin cache operations------
		MsghandlerDto newHand = (MsghandlerDto)msghandDto.clone();
		// update the child list 
		dataMapper.getAssociatedObjects(HandpropDto.class, newHand);
		cache.put(newHand.getOid(), newHand); 
	    //------end cache operations------
    }

    /**
     * Deletes the message handler from the database and cache using the given unique handler id.
     * @param uid The unique id to use for finding and deleting the message handler from the
     * database and cache.
     * @throws MappingException An error occurred accessing the database mapping information.
     * @throws SQLException An error occurred deleting the object from the database.
     */
    public void removeByUid(String uid) throws MappingException, SQLException
    {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "removeByUid", uid);
		}
    	if (uid == null) {
    		return;
    	}
	    //begin db ops
	    dataMapper.deleteByOID(MsghandlerDto.class, uid);
	    //end db ops
	    
	    //------begin cache operations------
	    cache.invalidate(uid);
	    //------end cache operations------
	    
	    //update array of ids
	    List<String> handarray = (List<String>)cache.get("MsghandlerUidsArray");
	    if (handarray != null) {
	    	// Removes by value; the String argument selects List.remove(Object), not the index
	    	// form.
	    	handarray.remove(uid);
	    	cache.put("MsghandlerUidsArray", handarray);
	    }
    }   
}
