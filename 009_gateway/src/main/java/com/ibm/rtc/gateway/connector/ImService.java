package com.ibm.rtc.gateway.connector;

import com.ibm.rtc.gateway.events.ImEventImpl;

/**
 * Instant messaging requests sent by the core to the connector of the destination community.
 */
public interface ImService extends SessionService {

	/**
	 * Status and reason are set on the event itself.
	 */
	void instantMessage(ImEventImpl event);

	int getProtocolType();

	void terminate();
}
