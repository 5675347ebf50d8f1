/*
 * Keeps configuration sets in memory as one Properties per server id and acts as both reader and
 * writer, so later reads return what was written. Every access to the map locks on the map itself.
 * deepCopy snapshots every set into a new, independent instance. Configuration uses this class
 * when a system property asks for it or no data source is found.
 */
package com.ibm.rtc.config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class InMemoryReaderWriter
        implements ConfigurationReader, ConfigurationWriter
{
	/**
	 * Map from server id to its stored Properties; it is also the lock object for every access.
	 */
	private HashMap<String, Properties> configMap = null;

	public InMemoryReaderWriter ()
	{
		configMap = new HashMap<String, Properties>();
	}

	public void initialize ()
	        throws IOException
	{
		// The constructor already creates the map, so repeat calls keep the existing data.
		if ( configMap == null )
		{
			configMap = new HashMap<String, Properties>();
		}
	}

	public Properties read ( String serviceGroupName )
	        throws ConfigurationException
	{
		// Returns the stored Properties itself, so a caller sees later
		// writes to it and changes it by mutating it.
		Properties properties;
		synchronized ( configMap )
		{
			properties = configMap.get( serviceGroupName );
		}

		// An unknown id yields a new empty Properties that is not stored, so changes made to it
		// are not kept.
		if ( null == properties )
		{
			properties = new Properties();
		}

		return properties;
	}

	/**
	 * The HashMap update must be synchronized to protect
	 * against concurrent modification by deepCopy or by
	 * other write calls.
	 * 
	 * @param serviceGroupName the service group name identifying
	 *  the configuration set.
	 * @param properties the new properties to write.
	 * @param keysToBeRemoved the keys to remove.
	 * 
	 * @throws ConfigurationException
	 * 
	 */
	public void write ( String serviceGroupName,
	                    Properties properties,
	                    TreeSet<String> keysToBeRemoved )
	        throws ConfigurationException
	{
		synchronized ( configMap )
		{
			// Merges rather than replaces, so keys absent from properties stay. Example: stored
			// {a=1,b=2}, writing {b=3,c=4} and removing {a} gives {b=3,c=4}.
			Properties oldProperties = configMap.get( serviceGroupName );

			if ( null == oldProperties )
			{
				oldProperties = new Properties();
			}

			String profileAttrName = null;
			String profileAttrValue = null;

			Set<Map.Entry<Object, Object>> propertiesEntrySet = properties.entrySet();

			Iterator<Map.Entry<Object, Object>> iter = propertiesEntrySet.iterator();

			while ( iter.hasNext() )
			{
				Map.Entry<Object, Object> e = iter.next();

				// Each key and value must be a String, or the cast throws ClassCastException.
				profileAttrName = (String) e.getKey();
				profileAttrValue = (String) e.getValue();

				oldProperties.setProperty( profileAttrName, profileAttrValue );
			}

			// Removals run after the merge, so a key that is both written and listed here ends up
			// absent; a null set skips removal.
			if ( keysToBeRemoved != null )
			{
				Iterator<String> iterKeysToBeRemoved = keysToBeRemoved.iterator();

				while ( iterKeysToBeRemoved.hasNext() )
				{
					oldProperties.remove( iterKeysToBeRemoved.next() );
				}
			}

			// Needed after a first write, where the Properties was new; for an existing id it puts
			// back the same object.
			configMap.put( serviceGroupName, oldProperties );
		}
	}

	/**
	 * Copies each value into a fresh Properties, so the copy shares no Properties objects with
	 * this instance and later writes to either do not affect the other.
	 */
	public InMemoryReaderWriter deepCopy ()
	        throws ConfigurationException
	{
		InMemoryReaderWriter deepCopy = new InMemoryReaderWriter();

		synchronized ( configMap )
		{
			String serverId = null;
			Properties properties = null;
			Set<Map.Entry<Object, Object>> propertiesEntrySet = null;
			Iterator<Map.Entry<Object, Object>> iter = null;
			Map.Entry<Object, Object> e = null;

			String profileAttrName = null;
			String profileAttrValue = null;

			Set<Map.Entry<String, Properties>> configEntrySet = configMap.entrySet();

			Iterator<Map.Entry<String, Properties>> configIter = configEntrySet.iterator();

			while ( configIter.hasNext() )
			{
				Map.Entry<String, Properties> ce = configIter.next();

				serverId = ce.getKey();
				properties = ce.getValue();

				Properties deepCopyProperties = new Properties();
				propertiesEntrySet = properties.entrySet();

				iter = propertiesEntrySet.iterator();

				while ( iter.hasNext() )
				{
					e = iter.next();

					profileAttrName = (String) e.getKey();
					profileAttrValue = (String) e.getValue();

					deepCopyProperties.setProperty( profileAttrName, profileAttrValue );
				}

				// The null removal set makes this a plain merge into the empty copy; it locks the
				// copy's own map, a different lock from the one held here.
				deepCopy.write( serverId, deepCopyProperties, null );
			}
		}

		return deepCopy;
	}
}
