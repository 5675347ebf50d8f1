package com.ibm.collaboration.realtime.gateway.plugin;

import com.ibm.collaboration.realtime.gateway.event.EventStatus;
import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;

/**
 * A plug-in that sees presence requests and their results; it vetoes by setting a non-zero status.
 */
public interface PluginPresenceHandler extends PluginRegistration {

	/**
	 * Request hooks: a handler vetoes by setting a non-zero status on the event.
	 */
	void subscribe(PresenceEvent event);

	void unsubscribe(PresenceEvent event);

	void notify(PresenceEvent event);

	void fetch(PresenceEvent event, boolean isFetchWithoutSession);

	/**
	 * Result hooks receive the outcome; zero status means success.
	 */
	void onSubscribe(EventStatus status);

	void onUnsubscribe(EventStatus status);

	void onNotify(EventStatus status);

	void onFetch(EventStatus status, boolean isFetchWithoutSession);
}
