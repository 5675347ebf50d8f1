package com.ibm.rtc.gateway.failover;

import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;

/**
 * The side that owns the subscriptions a fail-over manager sorts out: it subscribes anew for a
 * core subscription that no replicated session can take.
 */
public interface FailoverParticipant {

	void processNewSubscribe(PresenceEvent subscribeEvent);
}
