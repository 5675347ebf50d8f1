/*
 * Presence requests (subscribe, unsubscribe, fetch, notify), each paired with an on... method for
 * its result; subscriptions take SubscriptionEventImpl, and fetch and notify take
 * PresenceEventImpl.
 */
package com.ibm.rtc.gateway.service;

import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

/**
 * Presence as a service: requests and their results.
 */
public interface PresenceService extends Service {

	void subscribe(SubscriptionEventImpl event);

	void onSubscribe(SubscriptionEventImpl event);

	void unsubscribe(SubscriptionEventImpl event);

	void onUnsubscribe(SubscriptionEventImpl event);

	void fetch(PresenceEventImpl event);

	void onFetch(PresenceEventImpl event);

	void notify(PresenceEventImpl event);

	void onNotify(PresenceEventImpl event);
}
