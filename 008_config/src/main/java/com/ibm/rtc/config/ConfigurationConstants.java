/*
 * Message keys passed to Messages.getMessage when logging configuration problems; each constant
 * names one case, such as a read, write, initialization, number format or auto-push failure.
 */
package com.ibm.rtc.config;

/**
 * Constants used by the Sametime Configuration code.
 */
public class ConfigurationConstants
{
	/**
	 * The numeric suffixes do not follow declaration order, so refer to these by name.
	 */
	public static final String WAS_SERVER_LOOKUP_FAILED = "STSS_CONFIGURATION_0";

	public static final String AUTO_PUSH_FAILED = "STSS_CONFIGURATION_2";

	public static final String INVALID_NUMBER_FORMAT = "STSS_CONFIGURATION_3";

	public static final String DB_READ_WARNING = "STSS_CONFIGURATION_1";

	public static final String DB_READ_FAILED = "STSS_CONFIGURATION_6";

	public static final String DB_WRITE_FAILED = "STSS_CONFIGURATION_7";

	public static final String EXCEPTION_IN_METHOD = "STSS_CONFIGURATION_8";

	public static final String INITIALIZATION_ERR_READ = "STSS_CONFIGURATION_4";

	public static final String INITIALIZATION_ERR_WRITE = "STSS_CONFIGURATION_5";
}
