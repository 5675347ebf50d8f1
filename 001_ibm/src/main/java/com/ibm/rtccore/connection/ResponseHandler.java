/*
 * Callback given an HTTP status and the method holding its reply.
 */
package com.ibm.rtccore.connection;

import org.apache.commons.httpclient.HttpMethod;

public interface ResponseHandler {

	void processResponse(int status, HttpMethod method);
}
