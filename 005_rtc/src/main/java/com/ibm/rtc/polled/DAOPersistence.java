package com.ibm.rtc.polled;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.engine.execution.BatchException;

import java.io.Reader;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Responsible for persisting and retrieving a stateful session and its containers.
 * <p>
 * Side effects:
 * <ul>
 * <li>On class load the iBATIS SQL map configuration is read. If the system property
 * {@link #RTC4WEB_PERSISTENCE_PREF} is set, the test configuration is loaded; otherwise
 * the production configuration is loaded, optionally selected by the
 * <tt>IbatisConfigType</tt> system property.
 * </ul>
 */

public class DAOPersistence extends PersistenceManager
{
	final static Logger logger     = Logger.getLogger(DAOPersistence.class.getName());
	static final String RTC4WEB_PERSISTENCE_PREF = "rtc4web.persistence.pref"; //$NON-NLS-1$
	private static SqlMapClient sqlMapper;

/**
 * Configures persistence by building the SQL map client from the selected configuration.
 */	
static {
	// Any failure here leaves sqlMapper null, so every later persistence call fails.
	Reader reader;
	try 
	{
		String resources;
		if ( System.getProperty(RTC4WEB_PERSISTENCE_PREF) != null) {
			resources = "com/ibm/rtc/polled/TestConfig.xml"; //$NON-NLS-1$
		} else {
			resources = "com/ibm/rtc/polled/ProductionConfig.xml"; //$NON-NLS-1$
			String yrConfig = System.getProperty("IbatisConfigType");
			// The property value becomes part of the file name, e.g. "X" selects
			// ProductionConfig-X.xml.
			if (yrConfig != null) resources = "com/ibm/rtc/polled/ProductionConfig-"+yrConfig+".xml"; //$NON-NLS-1$
		}
	    reader = Resources.getResourceAsReader (resources);
	    sqlMapper = SqlMapClientBuilder.buildSqlMapClient(reader);
	    reader.close();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
}

public DAOPersistence()
{
	if (logger.isLoggable(Level.INFO))
		logger.info(MsgUtil.get("info_RTC4WEB_2")); //$NON-NLS-1$
}

/**
 * Takes the atttributes of the supplied StatefulRealTimeSession and persists them to the
 * database. A new session row is inserted if the session was never persisted, otherwise
 * the existing row is updated.
 * @param session - the real-time session to persist.
 * @param toDisk - if false, items of the "UserMap" container are removed before saving.
 * @return true if all updates were successfully saved in the DB.
 *
 * @see StatefulRealTimeSession#getRealTimeSessionData()
 */

@Override
public synchronized boolean save(StatefulRealTimeSession session, boolean toDisk)
{
	boolean status = true;
    if (logger.isLoggable(Level.FINER))
  		logger.entering("DAOPersistence", "save", session.getId()); //$NON-NLS-1$ //$NON-NLS-2$
    // With persistence disabled nothing is written and the save reports success.
    if(!isPersistencEnabled()) return status;
    try
    {
    	// clean out retracts
		if (!toDisk)
		{
        	int updateSize = 0;
        	// Locks the container map so no other thread changes UserMap while it is emptied.
        	synchronized(session.containerMap)
        	{
        		PolledMap userMap = (PolledMap) session.containerMap.get("UserMap");
    			if (userMap != null)
    			{
      				updateSize += userMap.removeAll();
      				// if this fails descriptor versions and session versions are liable to be lost..
    				if (updateSize > 0)
    				{	
    		    		session.currentSelector.updateDescriptor("UserMap", userMap.getVersion());
    					session.currentSelector.incrementVersion();
    		            logger.warning(MsgUtil.get("warn_RTC4WEB_3", updateSize, session.getId())); //$NON-NLS-1$
       				}
        		}
    		}
    	}
	}
    catch (Exception e)
    {
    	e.printStackTrace();
    }
	// The selector held for this session marks what was already persisted; the update below is
	// computed against it.
	Selector savedSelector = getSelectorForSession(session, toDisk);
    // get the saved selector before modifying
    Selector originalSelector = savedSelector.getClone();
    try
    {
		sqlMapper.startTransaction();
   		RealTimeSessionData data = session.getRealTimeSessionData();
    	data.setLastPersisted(new Date());
		// A null update means nothing changed since the saved selector, and no SQL runs at all.
		SQLInterpreter update = (SQLInterpreter)session.getUpdate(savedSelector, "sql", false, false);
		if ((update != null))
		{
	   		Map<String, List<UpdateEvent>> containerMap = update.getAffectedContainers();
	        // A last-persisted time of 0 means the session has never been stored, so its row is
	        // inserted; otherwise the existing row is updated.
	        if (session.getLastPersisted() == 0)
			{
		        if (logger.isLoggable(Level.FINE))
			    	logger.fine("INSERTing new real-time session row id["+data.getSessionId()+ //$NON-NLS-1$
							"] mod["+data.getLastModified()+ //$NON-NLS-1$
							"] ob["+data.getLastObserved()+ //$NON-NLS-1$
							"] pers["+data.getLastPersisted()+"]");
		        sqlMapper.insert("insertSession", data);
		    }
			else
			{
				data.setLastPersisted(new Date());
	        	if (logger.isLoggable(Level.FINE))
			    	logger.fine("UPDATEing new real-time session row id["+data.getSessionId()+ //$NON-NLS-1$
							"] mod["+data.getLastModified()+ //$NON-NLS-1$
							"] ob["+data.getLastObserved()+ //$NON-NLS-1$
							"] pers["+data.getLastPersisted()+"]");
		        sqlMapper.update("updateSession", data);
			}
			// TODO: read all the items from the DB once into a results set and use the results set for all the container map calls
			sqlMapper.startBatch();
			saveContainerContents(containerMap, data.getSessionId());
	        // The detailed variant throws BatchException naming the failing statement, which is
	        // reported below.
	        sqlMapper.executeBatchDetailed();
			sqlMapper.commitTransaction();
	        // Set once the row is committed; after a rollback the next save inserts the row again.
	        session.setLastPersisted(System.currentTimeMillis());
	    }
		else
		{
		    if (logger.isLoggable(Level.FINE))
		    	logger.fine("no change in session["+session.getId()+"], no save required."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
    catch (BatchException e1)
    {
    	status = false;
    	e1.printStackTrace();
       	logger.warning(MsgUtil.get("warn_RTC4WEB_4", e1.getFailingSqlStatement(), e1.getFailingStatementId()));

    }
	catch (SQLException e)
	{
	   	e.printStackTrace();
	   	status = false;
	   	// Chained SQL exceptions each carry their own error code and state; each is logged
	   	// separately.
	   	SQLException sqle = e.getNextException();
	   	for (; sqle != null; sqle = sqle.getNextException())
	   	{
	   		String ecode 	= sqle.getErrorCode()+""; //$NON-NLS-1$
	   		String ps 		= sqle.getSQLState();
	   		String message 	= sqle.getMessage();
	   		logger.warning
	   			(MsgUtil.get
	   				("warn_RTC4WEB_5", //$NON-NLS-1$
	   				 ecode, ps, message, session.getId(),
	   			   	 session.getLastModified(), session.getLastObserved(),
	   			   	 session.getLastPersisted())); //$NON-NLS-1$
	  	}
	}
    catch (Throwable e)
    {
    	e.printStackTrace();
       	status = false;
       	logger.warning(MsgUtil.get("warn_RTC4WEB_6", e.getMessage(), session.getId(), //$NON-NLS-1$
       			session.getLastModified(), session.getLastObserved(), session.getLastPersisted()));
    }
	finally
	{
    	// Always ends the transaction; without a prior commit this rolls back the session row and
    	// the batch.
    	try { sqlMapper.endTransaction(); } catch (SQLException e) {e.printStackTrace();}
		synchronized (selectorMap)
		{
       		// if there was an exception put the saved selector back so that we haven't lost
    		// this update.
			if (!status)
			{
				selectorMap.put(session.getId(), originalSelector);
			}
		}
	}
    if (logger.isLoggable(Level.FINER))
    	logger.exiting("DAOPersistence", "save", status); //$NON-NLS-1$ //$NON-NLS-2$
	return status;
}

/**
 * Iterates over the containers in the supplied map of container updates, stores and removes
 * the container entries from the persistence base.
 * @param containerMap - map of containers.
 * @param sessionId - id of the session the containers belong to.
 */
// TODO: consider pooling the statements for each type of sql update type in a sqlMapper
private void saveContainerContents(Map<String, List<UpdateEvent>> containerMap, String sessionId) throws SQLException
{
	if (logger.isLoggable(Level.FINER))
    	logger.entering("DAOPersistence", "saveContainerContents"); //$NON-NLS-1$ //$NON-NLS-2$
	// A null map writes nothing, leaving the surrounding batch empty.
	if (containerMap != null)
	{
		// Rows already stored for the session are read once, before the batch, so each update
		// event can choose between update and insert; the lookup relies on UpdateEvent equality.
		List<UpdateEvent> existingUpdates = (List<UpdateEvent>) sqlMapper.queryForList("selectAllContainerData", sessionId);
    	UpdateEvent event;
    	Iterator<List<UpdateEvent>> eventList = containerMap.values().iterator();
    	while  (eventList.hasNext())
    	{
    		Iterator<UpdateEvent> containerIter = eventList.next().iterator();
    		while (containerIter.hasNext())
    		{
    			event = containerIter.next();
    			String type;
			    // Events whose container type is "channel" are never written; every other type
			    // goes through the persistence filter first.
			    if ((type=event.getContainerType()) != "channel") //$NON-NLS-1$
    			{
    				if (saveChange(event))
    				{
    					// Operation codes are dispatched by value: 0 inserts a row, 2 deletes one
    					// item (by list or map statement), 4 updates or inserts, and 8 deletes
    					// every row of the container; any other code throws, which aborts the
    					// batch and makes save report failure.
    					switch (event.getOperation())
						{
							case 0:
								sqlMapper.insert("insertSessionData", event);
					    		if (logger.isLoggable(Level.FINE))
					    			logger.fine("insertSessionData ["+event+"]"); //$NON-NLS-1$ //$NON-NLS-2$
								break;
							case 2:
		    					if(type.equals("list")) //$NON-NLS-1$
								{
									sqlMapper.delete("deleteListItemById", event);
						    		if (logger.isLoggable(Level.FINE))
						    			logger.fine("deleteListItemById ["+event+"]"); //$NON-NLS-1$ //$NON-NLS-2$
								}
		    					else
								{
									sqlMapper.delete("deleteMapItemById", event); //$NON-NLS-1$
						    		if (logger.isLoggable(Level.FINE))
						    			logger.fine("deleteMapItemById ["+event+"]"); //$NON-NLS-1$ //$NON-NLS-2$
								}
								break;
							case 4:
								// update the row if it is already stored, otherwise insert it
								if (existingUpdates != null && existingUpdates.contains(event)) // may not exist in map if deleted by another process
								{
									sqlMapper.update("updateSessionData", event);
						    		if (logger.isLoggable(Level.FINE))
						    			logger.fine("updateSessionData ["+event+"]"); //$NON-NLS-1$ //$NON-NLS-2$
								}
								else
								{
									sqlMapper.insert("insertSessionData", event);
						    		if (logger.isLoggable(Level.FINE))
						    			logger.fine("insertSessionData ["+event+"]"); //$NON-NLS-1$ //$NON-NLS-2$
								}
								break;
							case 8:
								sqlMapper.delete("deleteAllContainerDataById", event);
					    		if (logger.isLoggable(Level.FINE))
					    			logger.fine("deleteAllContainerDataById ["+event+"]"); //$NON-NLS-1$ //$NON-NLS-2$
								break;
							default:
								throw new IllegalArgumentException("UpdateEvent: unknown operation"); //$NON-NLS-1$
      					}
    				}
					else
					{
				    	if (logger.isLoggable(Level.FINER))
							logger.finer("NOT saved due to persistence filter"); //$NON-NLS-1$
					}
    			}
			}
    	}
	}
    if (logger.isLoggable(Level.FINER))
    	logger.exiting("DAOPersistence", "saveContainerContents"); //$NON-NLS-1$ //$NON-NLS-2$
	return;
}
/**
 * Removes all entries from the session data base.
 * Cached realtime sessions are not flushed.
 */

@Override
public synchronized int deleteAllSessions()
{
	int count = 0;
	try
	{
		// Both deletes share one transaction; the return is the sum of rows removed from both
		// statements, or what was counted before an SQLException.
		sqlMapper.startTransaction();
		count += sqlMapper.delete("deleteAllSessions");
		count += sqlMapper.delete("deleteAllSessionData");
		sqlMapper.commitTransaction();
	}
	catch (SQLException e)
	{
       	e.printStackTrace();
	}
	finally
	{
		try { sqlMapper.endTransaction(); } catch (SQLException e) {e.printStackTrace();}
	}
	return count;
}

/**
 * Removes all persisted session entries using session id as a key.
 * Cached real-time sessions are not flushed.
 * @param sessionId key for session data base.
 */
@Override
public synchronized int deleteSession(String sessionId)
{
	int count = 0;
	try
	{
		// The session row and its container rows are removed together; returns the combined row
		// count.
		sqlMapper.startTransaction();
		count += sqlMapper.delete("deleteSessionById", sessionId);
		count += sqlMapper.delete("deleteSessionDataById", sessionId);
		sqlMapper.commitTransaction();
	}
	catch (SQLException e)
	{
       	e.printStackTrace();
	}
	finally
	{
		try { sqlMapper.endTransaction(); } catch (SQLException e) {e.printStackTrace();}
	}
	return count;
}

/**
 * Fetches data persisted using sessionId as a key.
 * @param sessionId the id of the session to get.
 *
 * @return restored session or null if no session matching the id can be found in the database.
 */

@Override
public synchronized StatefulRealTimeSession get(String sessionId)
{
	// Reading this way also registers the session's selector, as a disk load does.
	return get (sessionId, true);
}

@Override
public synchronized StatefulRealTimeSession get(String sessionId, boolean toDisk)
{
	StatefulRealTimeSession session = null;
	RealTimeSessionData data;
	if (logger.isLoggable(Level.FINER))
		logger.entering("DAOPersistence", "get", sessionId); //$NON-NLS-1$ //$NON-NLS-2$
	try 
	{
		data = (RealTimeSessionData) sqlMapper.queryForObject("selectSessionById", sessionId);
		if (data != null)
		{		
			if (logger.isLoggable(Level.FINEST))
				logger.finest("fetched session row["+data+"]"); //$NON-NLS-1$ //$NON-NLS-2$
			session = (StatefulRealTimeSession) RealTimeSessionFactory.newInstance(sessionId);
			// Messaging and filtering are off during restore so rebuilding containers neither
			// sends messages nor drops items; both are switched back on at the end.
			session.setMessagingEnabled(false);
			session.setFiltering(false);					// no filtering while the containers are restored
			session.setLastModified(data.getLastModified().getTime());
			session.setLastObserved(data.getLastObserved().getTime());
			session.setLastPersisted(data.getLastPersisted().getTime());
			if (logger.isLoggable(Level.FINE))
				logger.fine("fetched id["+session.getId()+ //$NON-NLS-1$
						"] mod["+session.getLastModified()+ //$NON-NLS-1$
							"] obs["+session.getLastObserved()+ //$NON-NLS-1$
								"] pers["+session.getLastPersisted()+"]"); //$NON-NLS-1$ //$NON-NLS-2$
			// restore the containers
			if (session != null)
			{
				// Container versions come from the descriptors in the persisted selector string.
				Selector savedSelector = new Selector(data.getSelector()); 
				session.currentSelector.setVersion(savedSelector.getVersion());
				List<UpdateEvent> updates = (List<UpdateEvent>) sqlMapper.queryForList("selectAllContainerData", sessionId);
				long version = -1;
    			for (UpdateEvent cdata : updates)
    			{
	    			if (logger.isLoggable(Level.FINEST))
						logger.finest("adding next cn["+cdata.getContainerName()+ //$NON-NLS-1$
							"] type["+cdata.getContainerType()+ //$NON-NLS-1$
								"] key["+cdata.getKey()+ //$NON-NLS-1$
								    "] value["+cdata.getValue()+ //$NON-NLS-1$
									    "] version["+cdata.getVersion()+ //$NON-NLS-1$
											"] time["+cdata.getTimeStamp()+"]"); //$NON-NLS-1$ //$NON-NLS-2$
				// TODO: optimize with separate queries/maps for each container type and have a method
				// that uses the those type-filtered maps as input and returns a map of deduped containers
				// that can be used to set the containers in the session.
				try
				{
					if (cdata.getContainerType().equals("list")) //$NON-NLS-1$
					{
						if (!session.containerMap.containsKey(cdata.getContainerName()))
						{
							// A stored container with no descriptor in the saved selector is not
							// restored, and its rows are deleted from the database.
							if (savedSelector.getDescriptor(cdata.getContainerName()) != null)
							{
								version = savedSelector.getDescriptor(cdata.getContainerName()).getVersion();
								session.addList(10, cdata.getContainerName(), version);
							}
							else
							{
								sqlMapper.delete("deleteAllContainerDataById", cdata);
								if (logger.isLoggable(Level.FINE))
									logger.fine("Can't find descriptor for CN["+cdata.getContainerName()+"] in Selector["+savedSelector+"], deleting from DB"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						}
						// Checked again because the container exists only if it was already
						// present or was just created above.
						if (session.containerMap.containsKey(cdata.getContainerName()))
							session.addListItem(cdata.getContainerName(), cdata.getValue().toString(), cdata.getTimeStamp());
						continue;
					}
					if (cdata.getContainerType().equals("map")) //$NON-NLS-1$
					{
						if (!session.containerMap.containsKey(cdata.getContainerName()))
						{
							if (savedSelector.getDescriptor(cdata.getContainerName()) != null)
							{
								version = savedSelector.getDescriptor(cdata.getContainerName()).getVersion();
								session.addMap(10, cdata.getContainerName(), version);	
							}
							else
							{
								sqlMapper.delete("deleteAllContainerDataById", cdata);
								if (logger.isLoggable(Level.FINE))
									logger.fine("Can't find descriptor for CN["+cdata.getContainerName()+"] in Selector["+savedSelector+"], deleting from DB"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						}
						if (session.containerMap.containsKey(cdata.getContainerName()))
						{
							session.setMapAttribute
								(cdata.getContainerName(), cdata.getKey(), cdata.getValue().toString(), cdata.getTimeStamp());
		    			}
						continue;
					}
					// Only "list" and "map" rows are expected here.
					assert (false);
				}
				catch (InvalidFormatException e)
				{
		       		logger.severe(MsgUtil.get("err_RTC4WEB_7", e.getMessage())); //$NON-NLS-1$
				}
			}
			session.purgeAndRetain();
			// Only a disk load replaces the registered selector and the local messaging selector
			// with the restored state.
			if (toDisk)
			{				
				selectorMap.put(session.getId(), session.getCurrentSelectorClone());
				session.localNodeMessagingSelector = session.getCurrentSelectorClone();
			}
			if (!session.messagingEnabled) session.setMessagingEnabled(true);
			session.setFiltering(true);
	    }
    }
    }
	catch (SQLException e)
	{
		// On a database error the session is not returned, even if it was partly built.
		e.printStackTrace();
	}
    if (logger.isLoggable(Level.FINER))
    	logger.exiting("DAOPersistence", "get", session != null ? true : false); //$NON-NLS-1$ //$NON-NLS-2$
	return session;
}
}
