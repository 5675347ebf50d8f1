/*
 * Reads one server's configuration from a database through an iBATIS SqlMapClient and returns it
 * as Properties. initialize builds the client once from an XML config resource on the classpath.
 * read calls initialize first, so a reader works even if an earlier initialize was skipped or
 * failed. Each read runs one query for all entries of the given id and returns a new Properties.
 */
package com.ibm.rtc.config;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibm.rtc.config.messages.Messages;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A SQLMap implementation for interacting with the configuration data.
 */
public class SQLConfigurationReader
        implements ConfigurationReader
{
	//=======================================================================
	// Fields

	//-----------------------------------------------------------------------
	// Constants

	private static final String PACKAGE = "com/ibm/rtc/config/";

	/**
	 * Base name of the iBATIS config file. The static field below is shared by all instances, so a
	 * name chosen by one instance's initialize applies to every later one.
	 */
	private static final String DEFAULT_IBATIS_CONFIG_FILE = "sqlMapConfig";
	/** system property which specifies the iBatis config type */
	private static final String IBATIS_CONFIG_TYPE = "IbatisConfigType";
	/** configuration resource file */
	private static String ibatisConfigFile = DEFAULT_IBATIS_CONFIG_FILE + ".xml";

	/**
	 * Id of the mapped statement that returns all entries for one id.
	 */
	private static final String GET_ALL_CONFIG = "getAllConfig";

	private static final String CLASS_NAME = SQLConfigurationReader.class.getName();

	private static final Logger logger =
	        Logger.getLogger( SQLConfigurationReader.CLASS_NAME );

	//-----------------------------------------------------------------------
	// Variables

	private Reader reader = null;
	private SqlMapClient sqlMap = null;

	//=======================================================================
	// Methods

	//-----------------------------------------------------------------------
	// Public methods

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.config.ConfigurationReader#initialize()
	 */
	public void initialize ()
	        throws IOException
	{
		final boolean logFiner = logger.isLoggable( Level.FINER );

		if ( logFiner )
		{
			logger.entering( CLASS_NAME, "initialize" );
		}

		// Skips setup once a client exists, which keeps the call from read cheap after the first
		// success.
		if ( null == this.sqlMap )
		{
			String configType = System.getProperty( IBATIS_CONFIG_TYPE );
			if ( configType != null )
			{
				// With IbatisConfigType=test the resource loaded is
				// com/ibm/rtc/config/sqlMapConfig-test.xml; without the property it is
				// sqlMapConfig.xml.
				ibatisConfigFile = DEFAULT_IBATIS_CONFIG_FILE + "-" + configType + ".xml";
			}
			// the iBATIS configuration file contains DB access properties
			this.reader =
			        Resources.getResourceAsReader( PACKAGE + ibatisConfigFile );
			this.sqlMap = SqlMapClientBuilder.buildSqlMapClient( this.reader );
		}

		if ( logFiner )
		{
			logger.exiting( CLASS_NAME, "initialize" );
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.config.ConfigurationReader#read(java.lang.String)
	 */
	public Properties read ( String serviceGroupName )
	        throws ConfigurationException
	{
		final boolean logFiner = logger.isLoggable( Level.FINER );

		final boolean logSevere = logger.isLoggable( Level.SEVERE );

		if ( logFiner )
		{
			logger.entering( CLASS_NAME, "read" );
		}

		List<ConfigurationEntry> list = null;

		Properties properties = new Properties();

		try
		{
			// A failure here or in the query is logged at SEVERE and rethrown wrapped in
			// ConfigurationException; Configuration.loadConfig catches it and keeps its previous
			// values.
			this.initialize();

			list =
			        this.sqlMap.queryForList( GET_ALL_CONFIG,
			                                  serviceGroupName );
		}
		catch ( Exception e )
		{
			if ( logSevere )
			{
				logger.log( Level.SEVERE,
				            Messages.getMessage( ConfigurationConstants.DB_READ_FAILED ),
				            e );
			}
			throw new ConfigurationException( e );
		}

		ConfigurationEntry entry = null;

		Iterator<ConfigurationEntry> iter = list.iterator();

		// If the query returns a key more than once, the last value read wins.
		while ( iter.hasNext() )
		{
			entry = iter.next();
			properties.setProperty( entry.getConfigKey(), entry.getConfigValue() );
		}

		if ( logFiner )
		{
			logger.exiting( CLASS_NAME, "read", properties );
		}

		return properties;
	}

}
