/*
 * Persists a server's configuration to a SQL store through an iBatis SqlMapClient, which is built
 * lazily from an XML map file on the classpath. write calls initialize itself, so callers need not
 * call it first. Within one transaction, write updates each property, inserting it when no row
 * matched, and then deletes each key in the supplied set. The set of deletes is cleared only after
 * a successful commit. Both public methods are synchronized on the instance, which serialises use
 * of the shared sqlMap.
 */
package com.ibm.rtc.config;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibm.rtc.config.messages.Messages;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * persists configuration state to a SQL repository.
 */
public class SQLConfigurationWriter implements ConfigurationWriter {

    private static final String PACKAGE = "com/ibm/rtc/config/";
    private static final String DEFAULT_IBATIS_CONFIG_FILE = "sqlMapConfig";
    private static final String IBATIS_CONFIG_TYPE = "IbatisConfigType";
	
	/**
	 * Resource name of the map file, relative to PACKAGE. initialize may replace it, and because
	 * the field is static the replacement is seen by every instance.
	 */
	private static String ibatisConfigFile = DEFAULT_IBATIS_CONFIG_FILE + ".xml";
		
    private static final String CLASS_NAME = 
        SQLConfigurationWriter.class.getName();
    
    /**
     * Statement ids looked up in the SQL map file; they must match the names defined there.
     */
    private static final String INSERT_CONFIG_ENTRY = "insertConfigEntry";
    private static final String UPDATE_CONFIG_ENTRY = "updateConfigEntry";
    private static final String DELETE_CONFIG_ENTRY = "deleteConfigEntry";
    
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    private Reader reader = null;
    private SqlMapClient sqlMap = null;
    
    /**
     * creates the iBatis SQLMap 
     * @throws IOException
     */
    @Override
    public synchronized void initialize()
    throws IOException {
        final boolean traceLoggable = logger.isLoggable(Level.FINER);
        if(traceLoggable)logger.entering(CLASS_NAME, "initialize");
        
        // Builds the client only once. Later calls, including the one made at the start of each
        // write, change nothing.
        if(null == this.sqlMap) {
            // an optional system property selects an alternative iBatis config file
            String configTypeProperty = System.getProperty (IBATIS_CONFIG_TYPE);
            if (configTypeProperty != null)
            {
                // Example: -DIbatisConfigType=test gives sqlMapConfig-test.xml, which is loaded as
                // com/ibm/rtc/config/sqlMapConfig-test.xml.
                ibatisConfigFile = DEFAULT_IBATIS_CONFIG_FILE + "-" + configTypeProperty + ".xml";
            }
            this.reader = Resources.getResourceAsReader(PACKAGE + ibatisConfigFile);
            this.sqlMap = SqlMapClientBuilder.buildSqlMapClient(this.reader);
        }
        
        if(traceLoggable)logger.exiting(CLASS_NAME, "initialize");
    }
    
    /**
     *   
     * @see ConfigurationWriter#write(String, Properties, TreeSet)
     */
	@Override
	public synchronized void write(String serverId, Properties configuration, TreeSet<String> deletes)
    throws ConfigurationException
    {
        final boolean traceLoggable = logger.isLoggable(Level.FINER);
        final boolean severeLoggable = logger.isLoggable(Level.SEVERE);
        if(traceLoggable)logger.entering(CLASS_NAME, "write");
        
        int rowsUpdated;
        // One entry object is reused for every key; all three of its fields are overwritten before
        // each statement.
        ConfigurationEntry entry = new ConfigurationEntry();
        
        Iterator iter = configuration.keySet().iterator();
        try {
            initialize();
            this.sqlMap.startTransaction();
            while(iter.hasNext()) {
                String key = (String) iter.next();
                entry.setServerId(serverId);
                entry.setConfigKey(key);
                entry.setConfigValue(configuration.getProperty(key));
                
                // update returns the number of matching rows for this server and key, and a row is
                // inserted only when that number is 0.
                rowsUpdated = this.sqlMap.update(UPDATE_CONFIG_ENTRY, entry);
                if(rowsUpdated == 0) {
                    this.sqlMap.insert(INSERT_CONFIG_ENTRY, entry);
                }
            }
            
            Iterator deleteIter = deletes.iterator();
            while(deleteIter.hasNext()) {
            	ConfigurationEntry del = new ConfigurationEntry();
            	del.setServerId(serverId);
            	del.setConfigKey((String) deleteIter.next());
            	// Delete rows carry an empty value, so only the server id and the key identify the
            	// row.
            	del.setConfigValue("");
            	this.sqlMap.delete(DELETE_CONFIG_ENTRY, del);
            }
            
            this.sqlMap.commitTransaction();
            // Cleared only after the commit, so if anything above throws, the pending deletions
            // stay in the caller's set.
            deletes.clear();
        }
        catch(Exception ex) {
        	throw new ConfigurationException(ex);
        }
        finally {
            // sqlMap is null here only when initialize failed to build it. After a commit,
            // endTransaction just closes the transaction; without a commit, iBatis rolls the work
            // back.
            if (this.sqlMap != null) {
                try {
                    this.sqlMap.endTransaction();
                }
                catch (SQLException ex) {
                    // An exception thrown from this finally block replaces any
                    // ConfigurationException already on its way out of the try block.
                    if(severeLoggable)logger.log(Level.SEVERE, 
                        Messages.getMessage("STSS_CONFIGURATION_7"), 
                        ex);
                    throw new ConfigurationException(ex);
                }
            }
        }
        
        if(traceLoggable)logger.exiting(CLASS_NAME, "write");
    }
}
