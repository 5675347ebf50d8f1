package com.ibm.rtc.gateway.nativesip;

import org.junit.After;
import org.junit.Test;

/**
 * Expiry arithmetic at work, with a SIP session minute of 200 ms: the gateway refreshes its own
 * subscription before 60 minutes are up (at 45 to 59), and ends the SIP watcher's hour-long one
 * after 61 minutes with a terminating NOTIFY to the watcher and an un-SUBSCRIBE to the presentity's
 * server.
 */
public class SubscriptionExpiryTest {
	private GatewayRun _gw;

	@After
	public void stop() {
		_gw.close();
	}

	@Test(timeout = 60000)
	public void subscriptionsAreRefreshedAndExpire() throws Exception {
		String nativeSip = NativeSipConnector.class.getName();
		// With sip.minute.ms=200, 60 SIP minutes last 12 s and 61 minutes last 12.2 s. That is
		// well inside the 60 s timeout.
		_gw = new GatewayRun(nativeSip, "127.0.0.1", nativeSip, "127.0.0.1", "-Dkeepalive=false", "-Dsip.minute.ms=200");
		Process notifier = _gw.peer("notifier_refresh.xml", "127.0.0.1", _gw.portB, false, "-key", "ctype", "application/pidf+xml");
		Process subscriber = _gw.peer("subscriber_expiry.xml", "127.0.0.1", _gw.portA, true);
		_gw.assertPassed(subscriber, "watcher in a");
		_gw.assertPassed(notifier, "presentity in b");
	}
}
