/*
 * A checked exception that Configuration throws when the GET or POST for configuration does not
 * return status 200; it carries that response.
 */
package com.ibm.rtc.client.meeting.configuration;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

public class ConfigurationException extends BaseException
{

	private static final long serialVersionUID = 8637835909886007762L;

	public ConfigurationException(HttpResponseWrapper httpResponse) {
		super(httpResponse);		
	}
}
