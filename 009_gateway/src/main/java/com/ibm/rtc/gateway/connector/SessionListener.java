package com.ibm.rtc.gateway.connector;

import com.ibm.rtc.gateway.events.SessionEventImpl;

/**
 * Results of session requests, sent by the core to a connector.
 */
public interface SessionListener {

	/**
	 * The event is the request, with status and reason set.
	 */
	void onStartSession(SessionEventImpl event);

	void onEndSession(SessionEventImpl event);
}
