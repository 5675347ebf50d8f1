/*
 * Serializable bean pairing a server name with a scope string.
 */
package com.ibm.rtc.config;

import java.io.Serializable;

/**
 * Value Object that represents the scope of configuration value
 *
 */
public class ConfigurationScope implements Serializable
{
	private String serverName = "";
	private String scope = "";

	public String getScope()
	{
		return scope;
	}

	public String getServerName()
	{
		return serverName;
	}

	/**
	 * Appends "%" unless it is already there: "chat" becomes "chat%", and "chat%" stays unchanged.
	 */
	public void setScope(String scope)
	{
		if(!scope.endsWith("%"))scope += "%";
		this.scope = scope;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}
}
