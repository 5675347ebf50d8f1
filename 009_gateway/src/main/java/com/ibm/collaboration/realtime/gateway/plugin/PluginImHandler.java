package com.ibm.collaboration.realtime.gateway.plugin;

import com.ibm.collaboration.realtime.gateway.event.ImEvent;
import com.ibm.collaboration.realtime.gateway.event.SessionEventStatus;

/**
 * A plug-in that sees instant messages and their results.
 */
public interface PluginImHandler extends PluginRegistration {

	/**
	 * Called with the message itself; onInstantMessage gets its result.
	 */
	void instantMessage(ImEvent event);

	void onInstantMessage(SessionEventStatus status);
}
