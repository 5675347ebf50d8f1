package com.ibm.rtc.gateway.connector;

import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

/**
 * Results of presence requests, sent by the core to the connector of the originator.
 */
public interface PresenceListener {

	void onSubscribe(SubscriptionEventImpl event);

	void onUnsubscribe(SubscriptionEventImpl event);

	/**
	 * Each callback receives the request's event with its status and reason set.
	 */
	void onFetch(PresenceEventImpl event);

	void onNotify(PresenceEventImpl event);

	int getProtocolType();

	void terminate();
}
