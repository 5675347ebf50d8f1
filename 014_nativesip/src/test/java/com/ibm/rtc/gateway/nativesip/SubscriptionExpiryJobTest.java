package com.ibm.rtc.gateway.nativesip;

import org.junit.After;
import org.junit.Test;

/**
 * A SIP watcher's subscription expires on the gateway (its 600 s last one second here, with a
 * SIP session minute of 100 ms): the watcher gets a terminating NOTIFY and the presentity's
 * server an un-SUBSCRIBE.
 */
public class SubscriptionExpiryJobTest {
	private GatewayRun _gw;

	@After
	public void stop() {
		_gw.close();
	}

	@Test(timeout = 60000)
	public void expiredSubscriptionIsEndedOnBothSides() throws Exception {
		String nativeSip = NativeSipConnector.class.getName();
		_gw = new GatewayRun(nativeSip, "127.0.0.1", nativeSip, "127.0.0.1", "-Dkeepalive=false", "-Dsip.minute.ms=100");
		Process notifier = _gw.peer("notifier.xml", "127.0.0.1", _gw.portB, false, "-key", "ctype", "application/pidf+xml");
		Process subscriber = _gw.peer("subscriber_expiry.xml", "127.0.0.1", _gw.portA, true);
		_gw.assertPassed(subscriber, "watcher in a");
		_gw.assertPassed(notifier, "presentity in b");
	}
}
