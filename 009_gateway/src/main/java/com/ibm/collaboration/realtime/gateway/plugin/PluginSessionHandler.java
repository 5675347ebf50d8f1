package com.ibm.collaboration.realtime.gateway.plugin;

import com.ibm.collaboration.realtime.gateway.event.SessionEvent;
import com.ibm.collaboration.realtime.gateway.event.SessionEventStatus;

/**
 * A plug-in that sees session starts and ends and their results.
 */
public interface PluginSessionHandler extends PluginRegistration {

	/**
	 * Request hooks see the event; the on methods below see its result.
	 */
	void startSession(SessionEvent event);

	void endSession(SessionEvent event);

	/**
	 * Results carry zero for success, any other value for failure.
	 */
	void onStartSession(SessionEventStatus status);

	void onEndSession(SessionEventStatus status);
}
