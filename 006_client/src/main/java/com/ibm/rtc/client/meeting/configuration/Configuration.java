/*
 * Fetches the server's meeting settings as JSON over GET and keeps them as properties. It holds on
 * to the ServiceBase so that setServerConfig can POST single keys back to the same server. The
 * typed getters parse the stored text on every call and return null when a key is missing or
 * empty.
 */
package com.ibm.rtc.client.meeting.configuration;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.http.ServiceBase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

/**
 * This class keeps configuration for the session in a {@link java.util.Properties} object. Configuration constants
 * are defined in {@link ConfigurationKeys}.
 */
public class Configuration extends Properties implements ConfigurationKeys
{
	private static final long serialVersionUID = -573428800442377616L;

	private ServiceBase serviceBase = null;

	/**
	 * Returns the configuration for the session from passed in {@link ServiceBase}
	 * @param serviceBase
	 * @return Configuration
	 * @throws IOException
	 * @throws ConfigurationException
	 */
	public static Configuration getServerConfig (ServiceBase serviceBase )
			throws IOException, ConfigurationException
	{
		// The path is fixed under the server root; format=json asks for a JSON body, which the
		// constructor then copies in.
		String requestUrl = serviceBase.getServer() + "/stmeetings/configuration";
		// Add formatting
		requestUrl+=  "?format=json";

		HttpServiceWrapper.Method m = HttpServiceWrapper.Method.GET;
		HttpResponseWrapper httpResponse =  serviceBase.httpRequest(m,requestUrl);

		// Only status 200 builds a Configuration; any other status raises ConfigurationException
		// carrying the response.
		if (httpResponse.getStatus() == HttpURLConnection.HTTP_OK)
		{
			return new Configuration( httpResponse.getBodyAsJson(), serviceBase );
		}
		else
		{
			throw new ConfigurationException(httpResponse );
		}
	}

	protected Configuration( JSONObject json, ServiceBase serviceBase )
	{
		super();

		// putAll copies the JSON values as they are, and getProperty returns only String values,
		// so a JSON number or boolean reads as null through every getter.
		this.putAll( json );
		this.serviceBase = serviceBase;
	}

	public String getStringValue( String key )
	{
		return this.getProperty( key );
	}

	public Integer getIntValue( String key )
	{
		String value = this.getProperty( key );
		Integer check = null;
		
		if(value != null && !value.equals("")) {
			// Non-numeric text such as "12a" throws NumberFormatException instead of returning
			// null.
			check = Integer.parseInt(value);	
		}
		
		return check;
	}

	public Boolean getBooleanValue( String key )
	{
		String value = this.getProperty( key );
		Boolean check = null;

		if(value != null && !value.equals("")) {
			// Gives true only for "true" in any letter case; any other non-empty text, such as
			// "yes", gives false.
			check = Boolean.parseBoolean(value);
		}
		
		return check;
	}

	public Long getLongValue( String key )
	{
		String value = this.getProperty( key );
		Long check = null;
		
		if(value != null && !value.equals("")) {
			check = Long.parseLong(value);
		}
		
		return check;
	}

	public void setServerConfig( String key, String val ) throws ConfigurationException, IOException
	{
		String requestUrl = serviceBase.getServer() + "/stmeetings/configuration";

		String[] paramKeys = {"key", "value"};
		String[] paramValues = { key, val };

		HttpServiceWrapper.Method m = HttpServiceWrapper.Method.POST;

		// Only the server is changed, not this object's stored values, so call getServerConfig
		// again to see the new value.
		HttpResponseWrapper httpResponse = serviceBase.httpRequest( m, requestUrl, paramKeys, paramValues );
		if (httpResponse.getStatus() != HttpURLConnection.HTTP_OK) {
			throw new ConfigurationException( httpResponse );
		}
	}
}
