package com.ibm.rtc.config;

import java.util.Properties;

/**
 * Mock database properties for testing.
 * 
 */
public class MockProperties
{
	/**
	 * Static state shared by all mocks, so tests see each other's data unless it is reset.
	 */
	public static Properties properties = new Properties();
}
