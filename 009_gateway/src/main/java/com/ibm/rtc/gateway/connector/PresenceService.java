package com.ibm.rtc.gateway.connector;

import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

/**
 * Presence requests sent by the core to the connector of the destination community.
 */
public interface PresenceService {

	void subscribe(SubscriptionEventImpl event);

	void unsubscribe(SubscriptionEventImpl event);

	void fetch(PresenceEventImpl event);

	/**
	 * Unlike unsubscribe, it takes a presence event (type 8, cancel subscribe).
	 */
	void cancelSubscribe(PresenceEventImpl event);

	void notify(PresenceEventImpl event);

	int getProtocolType();

	void terminate();
}
