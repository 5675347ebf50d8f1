package com.ibm.rtc.client.rtc4web;

import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * Base for handlers of non-200 responses; the returned boolean says whether processing continues.
 */
public abstract class AbstractResponseHandler {

	/**
	 * This class is an abstraction of classes to handle specific error codes. 
	 * This is where the handling of a HTTP non-200 response code is done.
	 * @return continue processing
	 */
	public abstract boolean callHandlerMethod(HttpResponseWrapper response);
}
