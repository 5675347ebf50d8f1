package com.ibm.rtc.config;

import java.io.IOException;
import java.util.Properties;

/**
 * Provides an interface to read configuration data.
 */
public interface ConfigurationReader
{
	/**
	 * Read configuration data.
	 * 
	 * @param key a value uniquely identifying the data set.
	 * @return a Properties object containing key/value
	 *  properties.
	 * @throws ConfigurationException thrown for a variety
	 *  of reasons.
	 */
	public Properties read ( String key )
	        throws ConfigurationException;

	/**
	 * Perform any necessary initialization.
	 * 
	 * @throws IOException thrown if reader cannot be initialized.
	 * 
	 */
	public void initialize ()
	        throws IOException;
}
