package com.ibm.rtc.config;

import java.io.IOException;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Provides an interface to write configuration data.
 */
public interface ConfigurationWriter
{
	/**
	 * Write configuration data.
	 * 
	 * @param key a value uniquely identifying the data set.
	 * @param properties a Properties object containing key/value
	 *  properties.
	 * @param keysToBeRemoved the keys to remove.
	 * @throws ConfigurationException thrown for a variety
	 *  of reasons.
	 */
	public void write ( String key,
	                    Properties properties,
	                    TreeSet<String> keysToBeRemoved )
	        throws ConfigurationException;

	/**
	 * Perform any necessary initialization.
	 * 
	 * @throws IOException thrown if writer cannot be initialized.
	 * 
	 */
	public void initialize ()
	        throws IOException;
}
