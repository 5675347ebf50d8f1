package com.ibm.rtc.gateway.connector;

import com.ibm.rtc.gateway.events.SessionEventImpl;

/**
 * Session requests sent by the core to a connector.
 */
public interface SessionService {

	/**
	 * ImService extends this, so IM connectors also handle session start and end.
	 */
	void startSession(SessionEventImpl event);

	void endSession(SessionEventImpl event);
}
