/*
 * Logs each instant message and presence request the gateway hands it, naming the originator and
 * destination users with their communities, and leaves the request unchanged. init reports the
 * plug-in as started to the callback under PLUGIN_ID. The request methods share one log helper,
 * and the result callbacks are empty.
 */
package com.ibm.rtc.gateway.plugin;

import com.ibm.collaboration.realtime.gateway.event.Event;
import com.ibm.collaboration.realtime.gateway.event.EventStatus;
import com.ibm.collaboration.realtime.gateway.event.ImEvent;
import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;
import com.ibm.collaboration.realtime.gateway.event.SessionEventStatus;
import com.ibm.collaboration.realtime.gateway.plugin.PluginImHandler;
import com.ibm.collaboration.realtime.gateway.plugin.PluginPresenceHandler;
import com.ibm.collaboration.realtime.gateway.plugin.PluginStartupCallBack;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * A message handler plug-in that logs the instant messages and presence requests the gateway
 * passes it and lets them all through. Declared as the extension
 * com.ibm.rtc.gateway.plugin.example.logger of com.ibm.collaboration.realtime.gateway.mhplugin
 * (009_gateway/src/main/config/handler/plugin.xml).
 */
public class MessageHandlerExample implements PluginImHandler, PluginPresenceHandler {

	/**
	 * Must equal the extension id in plugin.xml and the configured handler name; init passes it to
	 * the callback.
	 */
	static final String PLUGIN_ID = "com.ibm.rtc.gateway.plugin.example.logger";
	private static final Logger s_logger = Logger.getLogger(MessageHandlerExample.class.getName());

	private void log(String what, Event event) {
		s_logger.info("Message handler example: " + what + " from " + event.getOriginatorUser() + " (" + event.getOriginatorCommunityName()
				+ ") to " + event.getDestinationUser() + " (" + event.getDestinationCommunityName() + ")");
	}

	public void init(Properties customProperties, PluginStartupCallBack callBack) {
		s_logger.info("Message handler example loaded, custom properties " + customProperties);
		// Tells the gateway the plug-in is ready, after the load message has been logged.
		callBack.pluginStarted(PLUGIN_ID);
	}

	public void customPropertiesChanged(Properties customProperties) {
		s_logger.info("Message handler example: custom properties " + customProperties);
	}

	public void terminate() {
		s_logger.info("Message handler example terminated");
	}

	public void instantMessage(ImEvent event) {
		log("message \"" + event.getMessage() + "\"", event);
	}

	public void subscribe(PresenceEvent event) {
		log("subscribe", event);
	}

	public void unsubscribe(PresenceEvent event) {
		log("unsubscribe", event);
	}

	public void notify(PresenceEvent event) {
		log("notify", event);
	}

	/**
	 * Whether the fetch has a session is not logged.
	 */
	public void fetch(PresenceEvent event, boolean isFetchWithoutSession) {
		log("fetch", event);
	}

	/**
	 * Results are not logged; these callbacks only fill out the two interfaces.
	 */
	public void onInstantMessage(SessionEventStatus status) {
	}

	public void onSubscribe(EventStatus status) {
	}

	public void onUnsubscribe(EventStatus status) {
	}

	public void onNotify(EventStatus status) {
	}

	public void onFetch(EventStatus status, boolean isFetchWithoutSession) {
	}
}
