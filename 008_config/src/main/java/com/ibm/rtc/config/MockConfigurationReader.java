/*
 * Test reader that serves the static MockProperties set and records the server id it was asked
 * for, so validate can assert that a read happened with the expected id.
 */
package com.ibm.rtc.config;

import java.util.Properties;

import junit.framework.TestCase;

/**
 * A mock database reader for the configuration class.
 * 
 */
public class MockConfigurationReader
        implements ConfigurationReader
{
	private boolean isRead = false;

	private String actualServerId = "";
	private String expectedServerId = "";

	public MockConfigurationReader ( String expectedServerId, Properties properties )
	{
		this.expectedServerId = expectedServerId;
		// Replaces the shared static set, so every mock reader and writer sees this one object.
		MockProperties.properties = properties;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.config.ConfigurationReader#read(java.lang.String)
	 */
	public Properties read ( String key )
	        throws ConfigurationException
	{
		this.isRead = true;
		this.actualServerId = key;

		return MockProperties.properties;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.config.ConfigurationReader#initialize()
	 */
	public void initialize ()
	{
		// Perform no initialization.
	}

	public void validate ()
	{
		TestCase.assertTrue( isRead );
		// Fails the test if read was never called or was called with a different id.
		TestCase.assertEquals( this.actualServerId, this.expectedServerId );
	}

}
