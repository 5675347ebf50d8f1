/*
 * Instant messaging requests a connector takes, each paired with an on... method that takes the
 * same event type for the result.
 */
package com.ibm.rtc.gateway.service;

import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;

/**
 * Instant messaging as a service: requests and their results.
 */
public interface ImService extends Service {

	void instantMessage(ImEventImpl event);

	void onInstantMessage(ImEventImpl event);

	void startSession(SessionEventImpl event);

	void onStartSession(SessionEventImpl event);

	void endSession(SessionEventImpl event);

	void onEndSession(SessionEventImpl event);
}
