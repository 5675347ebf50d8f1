package com.ibm.rtc.config;

import com.ibm.rtc.config.messages.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Configuration class responsible for accessing application configuration
 * data.  This is a read-through cache, in that all data is originally
 * sourced from the database.  Initial readings from the database are cached
 * for a period of time and reused.  This period of time is controlled by the
 * constant.
 */
public class Configuration
{
	//=======================================================================
	// Fields

	//-----------------------------------------------------------------------
	// Constants

	private static final String CLASS_NAME = Configuration.class.getName();

	private static final Logger logger =
	        Logger.getLogger( Configuration.class.getName() );

	private static final long CACHE_TIME = 60000L;

	private static final String EMPTY_STRING = "";

	//-----------------------------------------------------------------------
	// Variables

	protected static final boolean DO_AUTO_PUSH = true;

	/**
	 * One Configuration per server id, created lazily and shared for the life of the class;
	 * guarded by configurationMapLock.
	 */
	private static Map<String, Configuration> configurationMap =
	        new HashMap<String, Configuration>();

	/**
	 * Fair lock, so waiting callers get the map in arrival order.
	 */
	private static Lock configurationMapLock = new ReentrantLock( true );

	private String serverId = null;

	private AtomicReference<Properties> propertiesAtomicReference = null;
	private AtomicLong loadTimeAtomicLong = new AtomicLong( 0 );

	/**
	 * Static, so every server id created without a data source after the first replaces this
	 * instance for later readers and writers built in the same call.
	 */
	private static InMemoryReaderWriter inMemoryReaderWriter = null;

	private ConfigurationReader reader = null;
	private ConfigurationWriter writer = null;

	/**
	 * These two flags are read and written outside the lock, so concurrent first calls may each
	 * run the naming lookup.
	 */
	private static boolean firstAccess = true;
	private static boolean dataSourceAvailable = true;

	//=======================================================================
	// Methods

	//-----------------------------------------------------------------------
	// Factory methods

	public static Configuration getConfiguration ()
	{
		final boolean logFiner = logger.isLoggable( Level.FINER );

		final String serverName = ServerUtils.getFQServerName();
		final String serverId = ServerUtils.getServerId();

		if ( logFiner )
		{
			logger.finer( "server name = [" + serverName +
			              "] server id = [" + serverId + "]" );
		}

		return getConfiguration( serverId );
	}

	private static Configuration getConfiguration ( String serverId )
	{
		// When STConfigNoDatabase is true the naming lookup is skipped entirely and the in-memory
		// store is used.
		if ( Boolean.parseBoolean( System.getProperty( "STConfigNoDatabase" ) ) )
		{
			if ( logger.isLoggable( Level.FINE ) )
			{
				logger.log( Level.FINE,
				            "STConfigNoDatabase property set.  Using InMemoryReaderWriter." );
			}
			dataSourceAvailable = false;
		}
		else if ( firstAccess == true )
		{
			try
			{
				Context ctx = new InitialContext();
				// Only tests that the data source can be found; the result is discarded and SQL
				// access is configured separately by the reader.
				ctx.lookup( "java:comp/env/jdbc/SametimeDataSource" );
			}
			catch ( NamingException ne )
			{
				if ( logger.isLoggable( Level.FINE ) )
				{
					logger.log( Level.FINE,
					            "Data source not available.  Using in-memory reader/writer." );
				}
				dataSourceAvailable = false;
			}
			// Set even after a failed lookup, so the lookup is done once per class load and a
			// later-arriving data source is not noticed.
			firstAccess = false;
		}

		configurationMapLock.lock();

		Configuration configuration = null;

		try
		{
			configuration = configurationMap.get( serverId );

			if ( configuration == null )
			{
				ConfigurationReader reader = null;
				boolean initialized = true;

				try
				{
					if ( true == dataSourceAvailable )
						reader = new SQLConfigurationReader();
					else
					{
						inMemoryReaderWriter = new InMemoryReaderWriter();
						reader = inMemoryReaderWriter;
					}
					// A failed initialize is logged and the Configuration is not cached, so the
					// next call for this server id tries again.
					reader.initialize();
				}
				catch ( Throwable t )
				{
					logger.log( Level.SEVERE,
					            Messages.getMessage( ConfigurationConstants.INITIALIZATION_ERR_READ ),
					            t );
					initialized = false;
				}

				ConfigurationWriter writer = null;

				try
				{
					if ( true == dataSourceAvailable )
						writer = new SQLConfigurationWriter();
					else
						writer = inMemoryReaderWriter;
					// When no data source is available, the writer is the same instance as the
					// reader, so writes are visible to later reads.
					writer.initialize();
				}
				catch ( Throwable t )
				{
					logger.log( Level.SEVERE,
					            Messages.getMessage( ConfigurationConstants.INITIALIZATION_ERR_WRITE ),
					            t );
					initialized = false;
				}

				configuration = new Configuration( serverId, reader, writer );

				if ( initialized )
					configurationMap.put( serverId, configuration );
			}
		}
		finally
		{
			configurationMapLock.unlock();
		}

		return configuration;
	}

	/**
	 * Loads the properties at once; a failed read leaves an empty Properties, because the empty
	 * set is installed first.
	 */
	private Configuration ( String serverId, ConfigurationReader reader, ConfigurationWriter writer )
	{
		this.serverId = serverId;
		this.reader = reader;
		this.writer = writer;

		propertiesAtomicReference = new AtomicReference<Properties>();
		propertiesAtomicReference.set( new Properties() );

		loadConfig();
	}

	//-----------------------------------------------------------------------
	// Private methods

	private void loadConfig ()
	{
		final boolean logFiner = logger.isLoggable( Level.FINER );
		final boolean logWarning = logger.isLoggable( Level.WARNING );

		if ( logFiner )
		{
			logger.entering( CLASS_NAME, "loadConfig" );
		}

		long currentTimeLong = System.currentTimeMillis();
		// Reloads at most once per CACHE_TIME (60000 ms); with the load time at 0, the next call
		// always reloads. Example: loaded at 1000, a call at 60999 uses the cache and a call at
		// 61000 reloads.
		if ( currentTimeLong >= loadTimeAtomicLong.get() + CACHE_TIME )
		{
			// The time is stamped before reading, so a failed read is not retried until the cache
			// period expires, and the old properties stay in use.
			loadTimeAtomicLong.set( currentTimeLong );

			try
			{
				Properties properties = reader.read( serverId );
				propertiesAtomicReference.set( properties );
			}
			catch ( Throwable t )
			{
				if ( logWarning )
				{
					logger.log( Level.WARNING,
					            Messages.getMessage( ConfigurationConstants.DB_READ_WARNING ),
					            t );
				}
			}
		}

		if ( logFiner )
		{
			logger.exiting( CLASS_NAME, "loadConfig" );
		}
	}

	private void save ( Properties properties, TreeSet<String> keysToBeRemoved )
	        throws ConfigurationException
	{
		final boolean logFiner = logger.isLoggable( Level.FINER );

		if ( logFiner )
		{
			logger.entering( CLASS_NAME, "save" );
		}

		writer.write( serverId, properties, keysToBeRemoved );

		if ( logFiner )
		{
			logger.exiting( CLASS_NAME, "save" );
		}
	}

	/**
	 * Validate that this is a valid key
	 * 
	 * @param key - the key to check
	 * @return <code>true</code> if the key is valid, <code>false</code> otherwise
	 */
	public boolean validKey ( String key )
	{
		// Null, empty and whitespace-only keys are rejected; callers throw
		// IllegalArgumentException for them.
		if ( null == key || key.trim().equals( EMPTY_STRING ) )
		{
			return false;
		}
		return true;
	}

	/**
	 * Builds an uncached Configuration over the mock reader and writer, bypassing configurationMap
	 * and the data-source check.
	 */
	public static Configuration getMockConfiguration (
	        String expectedServerId, Properties properties )
	        throws ConfigurationException
	{
		MockConfigurationReader reader =
		        new MockConfigurationReader( expectedServerId, properties );
		MockConfigurationWriter writer =
		        new MockConfigurationWriter( expectedServerId );

		return new Configuration( expectedServerId, reader, writer );
	}

	/**
	 * Throws ClassCastException unless this instance came from getMockConfiguration.
	 */
	MockConfigurationReader getMockConfigurationReader ()
	{
		return (MockConfigurationReader) reader;
	}

	MockConfigurationWriter getMockConfigurationWriter ()
	{
		return (MockConfigurationWriter) writer;
	}

	//-----------------------------------------------------------------------
	// Public methods

	/**
	 * @param key - the key to look for
	 * @return <code>true</code> if <code>key</code> is set, <code>false</code> otherwise
	 * @throws ConfigurationException 
	 */
	public boolean containsKey ( String key )
	        throws ConfigurationException
	{
		if ( !validKey( key ) )
			throw new IllegalArgumentException( "key is invalid" );

		loadConfig();
		return propertiesAtomicReference.get().containsKey( key );
	}

	/**
	 * Get a string from the configuration store.
	 * 
	 * @param key - the name of a currently set parameter
	 * @param defaultValue - the default value to return if the parameter is not set
	 * @return the string or <code>defaultValue</code> if the parameter is not currently set
	 */
	public String getString ( String key, String defaultValue )
	{
		final boolean logWarning = logger.isLoggable( Level.WARNING );

		if ( !validKey( key ) )
			throw new IllegalArgumentException( "key is invalid" );

		loadConfig();
		String value;
		value = propertiesAtomicReference.get().getProperty( key );

		// A missing key with a non-null default writes the default back to the store; a failure
		// there is logged and the default is still returned.
		if ( value == null )
		{
			value = defaultValue;

			if ( defaultValue != null && DO_AUTO_PUSH )
			{
				try
				{
					this.set( key, defaultValue );
				}
				catch ( Throwable t )
				{
					if ( logWarning )
					{
						logger.log( Level.WARNING,
						            Messages.getMessage( ConfigurationConstants.AUTO_PUSH_FAILED ),
						            t );
					}
				}
			}
		}

		// A null value may still be returned.
		return value;
	}

	/**
	 * Get an integer from the configuration store.
	 * 
	 * @param key - the name of a currently set parameter
	 * @param defaultValue - the default value to return if the parameter is not set
	 * @return the integer or <code>defaultValue</code> if the parameter is not currently set
	 */
	public int getInteger ( String key, int defaultValue )
	{
		final boolean logWarning = logger.isLoggable( Level.WARNING );

		// The default is passed as a string so a missing key auto-pushes it; a stored non-numeric
		// value yields defaultValue.
		String valueString = getString( key, String.valueOf( defaultValue ) );
		int value = defaultValue;
		try
		{
			value = Integer.parseInt( valueString );
		}
		catch ( NumberFormatException nfe )
		{
			if ( logWarning )
			{
				logger.log( Level.WARNING,
				            Messages.getMessage( ConfigurationConstants.INVALID_NUMBER_FORMAT ),
				            nfe );
			}
		}

		return value;
	}

	/**
	 * Get a boolean from the configuration store.
	 * 
	 * @param key - the name of a currently set parameter
	 * @param defaultValue - the default value to return if the parameter is not set
	 * @return the boolean or <code>defaultValue</code> if the parameter is not currently set
	 */
	public boolean getBoolean ( String key, boolean defaultValue )
	{
		boolean result = defaultValue;

		String valueString = getString( key, String.valueOf( defaultValue ) );
		if ( null != valueString )
		{
			// Only "true" or "1", in any case, are true; any other stored text, including "yes",
			// gives false.
			if ( "true".equalsIgnoreCase( valueString ) || "1".equalsIgnoreCase( valueString ) )
				result = true;
			else
				result = false;
		}

		return result;
	}

	/**
	 * Get a list of all keys from the configuration file.
	 * 
	 * @return the set of keys
	 * @throws ConfigurationException
	 */
	public Set<Object> getKeys () throws ConfigurationException
	{
		loadConfig();
		// Returns the live key set of the cached Properties, which a later reload replaces.
		return propertiesAtomicReference.get().keySet();
	}

	/**
	 * Set a string in the configuration detabase.
	 * 
	 * @param key - the name of the parameter to set
	 * @param value - the value to set
	 * @throws ConfigurationException 
	 */
	public void set ( String key, String value )
	        throws ConfigurationException
	{
		final boolean logFiner = logger.isLoggable( Level.FINER );

		if ( logFiner )
		{
			logger.entering( CLASS_NAME, "set[" + key + "," + value + "]" );
		}

		if ( !validKey( key ) )
		{
			throw new IllegalArgumentException( "key is invalid" );
		}

		// Forces a fresh read so the write is based on the current stored values rather than the
		// cache.
		loadTimeAtomicLong.set( 0 );
		this.loadConfig();

		Properties oldProperties = propertiesAtomicReference.get();

		// Edits a copy, so readers of the cached Properties never see a partly updated set.
		Properties properties = new Properties();
		Set<Object> propertyNames = oldProperties.keySet();
		for ( Object objectKey : propertyNames )
		{
			String stringKey = (String) objectKey;
			properties.put( stringKey, oldProperties.getProperty( stringKey ) );
		}

		properties.put( key, value );

		this.save( properties, new TreeSet<String>() );

		// Invalidates the cache so the next access reads back what was written.
		loadTimeAtomicLong.set( 0 );

		if ( logFiner )
		{
			logger.exiting( CLASS_NAME, "set[" + key + "," + value + "]" );
		}
	}

	/**
	 * Set an integer in the configuration database.
	 * 
	 * @param key - the name of the parameter to set
	 * @param value - the integer value to set
	 * @throws ConfigurationException 
	 */
	public void set ( String key, int value )
	        throws ConfigurationException
	{
		final boolean logFiner = logger.isLoggable( Level.FINER );

		if ( logFiner )
		{
			logger.entering( CLASS_NAME, "set[" + key + "," + value + "]" );
		}

		this.set( key, String.valueOf( value ) );

		if ( logFiner )
		{
			logger.exiting( CLASS_NAME, "set[" + key + "," + value + "]" );
		}
	}

	/**
	 * Set an boolean in the configuration detabase.
	 * 
	 * @param key - the name of the parameter to set
	 * @param value - the boolean value to set
	 * @throws ConfigurationException 
	 */
	public void set ( String key, boolean value )
	        throws ConfigurationException
	{
		final boolean logFiner = logger.isLoggable( Level.FINER );

		if ( logFiner )
		{
			logger.entering( CLASS_NAME, "set[" + key + "," + value + "]" );
		}

		this.set( key, String.valueOf( value ) );

		if ( logFiner )
		{
			logger.exiting( CLASS_NAME, "set[" + key + "," + value + "]" );
		}
	}

	/**
	 * Delete a parameter from the configuration database.
	 * 
	 * @param key - the name of the parameter to delete
	 * @throws ConfigurationException 
	 */
	public void delete ( String key )
	        throws ConfigurationException
	{
		final boolean logFiner = logger.isLoggable( Level.FINER );

		if ( logFiner )
		{
			logger.entering( CLASS_NAME, "delete[" + key + "]" );
		}

		if ( !validKey( key ) )
		{
			throw new IllegalArgumentException( "key is invalid" );
		}

		loadTimeAtomicLong.set( 0 );
		this.loadConfig();

		Properties oldProperties = propertiesAtomicReference.get();

		Properties properties = new Properties();
		Set<Object> propertyNames = oldProperties.keySet();
		for ( Object objectKey : propertyNames )
		{
			String stringKey = (String) objectKey;
			properties.put( stringKey, oldProperties.getProperty( stringKey ) );
		}
		// Nothing is written when the key is absent.
		if ( properties.containsKey( key ) )
		{
			properties.remove( key );
			TreeSet<String> toBeRemoved = new TreeSet<String>();
			toBeRemoved.add( key );

			this.save( properties, toBeRemoved );
		}

		loadTimeAtomicLong.set( 0 );

		if ( logFiner )
		{
			logger.exiting( CLASS_NAME, "delete[" + key + "]" );
		}
	}

	/**
	 * Returns the number of key-value mappings in this property list.
	 * @return the number of key-value mappings in this property list.
	 */
	public int size ()
	{
		// Triggers a reload check, so size and isEmpty may read the store.
		loadConfig();
		return propertiesAtomicReference.get().size();
	}

	/**
	 * Tests if this property list has no key-value mappings.
	 * @return true if this property list has no key-value mappings; false otherwise.
	 */
	public boolean isEmpty ()
	{
		return ( this.size() == 0 );
	}

}
