/*
 * Checked exception for configuration failures, built from a cause or a message.
 */
package com.ibm.rtc.config;

/**
 * Configuration exception.
 */

public class ConfigurationException
        extends Exception
{
	private static final long serialVersionUID = 4905441456075899596L;

	ConfigurationException ( Throwable cause )
	{
		super( cause );
	}

	ConfigurationException ( String msg )
	{
		super( msg );
	}
}
