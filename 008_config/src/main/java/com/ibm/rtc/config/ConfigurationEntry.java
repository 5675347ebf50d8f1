/*
 * Serializable bean holding one configuration row: a server id, a key and a value, each starting
 * as an empty string. SQLConfigurationReader turns each entry into one key/value pair.
 */
package com.ibm.rtc.config;

import java.io.Serializable;

/**
 * Value Object that represents a configuration entry
 */

public class ConfigurationEntry implements Serializable
{
	private static final long serialVersionUID = -2234557520906472704L;

	private String serverId = "";
	private String configKey = "";
	private String configValue = "";

	public String getConfigKey ()
	{
		return configKey;
	}

	public String getConfigValue ()
	{
		return configValue;
	}

	public String getServerId ()
	{
		return serverId;
	}

	public void setConfigKey ( String configKey )
	{
		this.configKey = configKey;
	}

	public void setConfigValue ( String configValue )
	{
		this.configValue = configValue;
	}

	/**
	 * The parameter name differs from the field, but the method still sets the server id.
	 */
	public void setServerId ( String serviceGroupName )
	{
		this.serverId = serviceGroupName;
	}
}
