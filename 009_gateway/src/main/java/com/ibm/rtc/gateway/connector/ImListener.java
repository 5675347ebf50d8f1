package com.ibm.rtc.gateway.connector;

import com.ibm.rtc.gateway.events.ImEventImpl;

/**
 * Results of instant messaging requests, sent by the core to the connector of the originator.
 */
public interface ImListener extends SessionListener {

	/**
	 * The event carries the request's status and reason as its result.
	 */
	void onInstantMessage(ImEventImpl event);

	int getProtocolType();

	void terminate();
}
