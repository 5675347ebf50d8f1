/*
 * Test writer that records the server id and puts the written set into the static MockProperties,
 * the same set MockConfigurationReader returns, so a write is visible to the next read. validate
 * asserts that a write happened with the expected id.
 */
package com.ibm.rtc.config;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import junit.framework.TestCase;

/**
 * A mock database writer for the configuration class.
 * 
 */
public class MockConfigurationWriter
        implements ConfigurationWriter
{
	private boolean isWritten = false;

	private String actualServerId = "";
	private String expectedServerId = "";

	public MockConfigurationWriter ( String expectedServerId )
	{
		this.expectedServerId = expectedServerId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.config.ConfigurationWriter#write(java.lang.String,
	 *      java.util.Properties, java.util.TreeSet)
	 */
	public void write ( String key, Properties properties, TreeSet<String> keysToBeRemoved )
	{
		this.isWritten = true;
		this.actualServerId = key;
		// Stores the caller's own object and then removes keys from it, so the passed Properties
		// changes too; keysToBeRemoved must not be null.
		MockProperties.properties = properties;
		Iterator<String> iterKeysToBeRemoved = keysToBeRemoved.iterator();
		while ( iterKeysToBeRemoved.hasNext() )
		{
			MockProperties.properties.remove( iterKeysToBeRemoved.next() );
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.config.ConfigurationWriter#initialize()
	 */
	public void initialize ()
	{
		// Perform no initialization.
	}

	public void validate ()
	{
		TestCase.assertTrue( isWritten );
		TestCase.assertEquals( this.actualServerId, this.expectedServerId );
	}

	public Properties getConfig ()
	{
		return MockProperties.properties;
	}

}
