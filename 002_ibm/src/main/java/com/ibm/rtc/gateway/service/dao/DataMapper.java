package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.workplace.db.persist.MappingException;
import com.ibm.workplace.db.persist.PersistMgrFactory;
import com.ibm.workplace.db.persist.Persistable;
import com.ibm.workplace.db.persist.PersistenceModule;
import com.ibm.workplace.db.persist.SQLQuery;
import com.ibm.workplace.db.persist.TableInfo;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Represents a data mapper object singleton.  The data mapper funnels access into the
 * use of the PersistenceModule for accessing the underlying relational database.
 *
 */
public class DataMapper {
	
    /**
     * Stays null until initializepm() runs; the instance methods below check it on every call
     * because the singleton exists before the module does.
     */
    private static PersistenceModule pm = null;
    private static final Logger logger;	
    private static DataMapper instance;
    
    private final static String className = DataMapper.class.getName();

	private final static String JNDINAME = "jdbc/rtcDataSrc"; 			// CHANGE THIS IF JNDINAME CHANGES
    private final static String CONFIGFILE = "/dbpersistconfig.xml";

    
    static {
    	// The logger is created before the instance so that nothing built during class loading can
    	// reach a null logger.
    	logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(DataMapper.class));
    	instance = new DataMapper();
    }

    
    /**
     * Do not call default constructor since this is a singleton od datamapper object.
     */	
    private DataMapper()
    {
    }
    
    /**
     * Gets the singleton instance of this class.
     * @return The singleton instance.
     */
    public static DataMapper getInstance() {
    	return instance;
    }
    
    
    /**
     * Initialized the persistence module for connecting to the gateway database.
     * 
     * @throws MappingException An error occurred retrieving the database configuration properties.
     * @throws SQLException An error occurred attempting to connect to the database.
     * @throws NamingException An error occurred connecting using the JNDI name.
     */
    public static synchronized void initializepm( ) throws MappingException, SQLException, NamingException
    {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "initializepm");
		}
    	// Only the first successful call builds the module; later calls return at once, and the
    	// method is synchronized so two threads cannot both see null and build two modules.
    	if(pm == null)
    	{
    		// The guard checks FINEST while the message is logged at FINE, so it only appears when
    		// FINEST is enabled.
    		if (logger.isLoggable(Level.FINEST)) {
    			logger.logp(Level.FINE, className, "initializepm",
        				"Initializing the persistence module.");
    		}

    		// These three keys tell the persistence factory to look up the data source by JNDI
    		// name and to read table mappings from the config file on the classpath.
    		Properties prop = new Properties();
    		prop.put("db.persist.datasrc.source", "jndi"); 		// CHANGE THIS IF DATASOURCE CHANGES
    		prop.put("db.persist.datasrc", JNDINAME);
    		prop.put("db.persist.cfg-file", CONFIGFILE); 	// CHANGE THIS IF CONFIGFILE CHANGES
    		
    		// If this call throws, pm stays null, so a later call retries the whole setup.
    		pm = PersistMgrFactory.getPersistenceModule(prop);
    	}
    	if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(className, "initializepm");
		}
    	return;
    }

    /**
     * Gets all the objects in the particular persistable type.
     * @param persistableClass The named persistable class.
     * @return The list of persistable objects of the named class.
     * @throws MappingException An error occurred retrieving the database mapping information.
     * @throws SQLException An error occurred retrieving from the database.
     */
    public List getListOfObjects(Class persistableClass)
    		throws MappingException, SQLException
    {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "getListOfObjects", persistableClass.getName());
		}		
    	List aList = null;
    	// Unlike the other methods, this returns null instead of throwing when the module has not
    	// been initialized, so callers must handle a null list.
    	if(pm != null)
    	{
    		 // The query is built from the table info alone, with no conditions, so it selects
    		 // every row of the mapped table.
    		 TableInfo tbl = pm.getTableInfo(persistableClass);
             SQLQuery query = new SQLQuery(tbl);        
             aList = pm.getListOfObjects(persistableClass, query);
    	}
    	if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(className, "getListOfObjects", aList);
		}
    	
    	return aList;
    }
    
    /**
     * Saves a persistable object to the database.  This is either used to insert a new object
     * or to save an updated object.
     * @param persistableObject The persistable object to save.
     * @throws MappingException An error occurred accessing the mapping information for the object.
     * @throws SQLException An error occurred saving the object.
     */
    public void saveObject(Persistable persistableObject) 
    		throws MappingException, SQLException
    {
    	// Writes require an initialized module; calling before initializepm() fails fast with
    	// IllegalStateException.
    	if(pm != null)
    	{
    		pm.saveObject(persistableObject);
    	}
    	else
    	{
    		throw new IllegalStateException("Must initialize persistence module before calling this method.");
    	}
    }

    /**
     * Deletes the persistable object with the given ID.
     * @param persistableClass The persistable type or class of the object.
     * @param id The id of the persistable object..
     * @throws MappingException An error occurred accessing the mapping information for the object.
     * @throws SQLException An error occurred deleting the object.
     */
    public void deleteByOID(Class persistableClass, String id) 
    		throws MappingException, SQLException
    {
    	if(pm != null)
    	{
    		pm.deleteByOID(persistableClass, id);
    	}
    	else
    	{
    		throw new IllegalStateException("Must initialize persistence module before calling this method.");
    	}
    }

    /**
     * Retrieves the child object of the particular persistable type that is associated with the parent
     * object of another persistable type.
     * @param childPersistableClass The class/type of child persistable objects to retrieve.
     * @param parentPersistableObject The parent object to use as the basis for retrieving the children.
     * @return The list of child objects of the given persistable type.
     * @throws MappingException An error occurred retrieving the database mapping information.
     * @throws SQLException An error occurred retrieving from the database.
     */
    public List getAssociatedObjects(Class childPersistableClass, Persistable parentPersistableObject) throws MappingException, SQLException
    {
    	if(pm != null)
    	{
    		// The result comes straight from the persistence module; its contents and nullability
    		// are whatever that call returns.
    		return pm.getAssociatedObjects(childPersistableClass, parentPersistableObject);
    	}
    	else
    	{
    		throw new IllegalStateException("Must initialize persistence module before calling this method.");
    	}
    }
}
