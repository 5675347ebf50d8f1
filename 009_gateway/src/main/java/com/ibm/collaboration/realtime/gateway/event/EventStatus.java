package com.ibm.collaboration.realtime.gateway.event;

/**
 * The result of a request; status 0 means success.
 */
public interface EventStatus {

	/**
	 * Zero means success; any other value is a failure.
	 */
	int getStatus();

	String getSessionID();

	String getRequestID();

	String getReason();
}
