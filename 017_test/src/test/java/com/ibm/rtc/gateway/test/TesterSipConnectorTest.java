/*
 * Runs TesterSipConnector for community b behind a SIP/SIMPLE community a, with one gateway shared
 * by both tests.
 */
package com.ibm.rtc.gateway.test;

import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.nativesip.GatewayRun;
import com.ibm.rtc.gateway.nativesip.NativeSipConnector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TesterSipConnector loads from configuration: its hooks mark the SUBSCRIBE it sends, and presence
 * and session-mode IM from a SIP/SIMPLE community reach its peer.
 */
public class TesterSipConnectorTest {
	private static GatewayRun s_gw;

	@BeforeClass
	public static void start() throws Exception {
		// Both tests share this gateway, so the second test meets whatever state the first test
		// left behind.
		s_gw = new GatewayRun(NativeSipConnector.class.getName(), "127.0.0.1", TesterSipConnector.class.getName(),
				"127.0.0.1", "-Dkeepalive=false");
	}

	@AfterClass
	public static void stop() {
		s_gw.close();
	}

	@Test(timeout = 60000)
	public void presenceGoesThroughTheHooks() throws Exception {
		// The listening presentity peer starts before the subscriber so that it is bound when the
		// gateway forwards the SUBSCRIBE.
		Process notifier = s_gw.peer("notifier.xml", "127.0.0.1", s_gw.portB, false, "-key", "ctype", "application/pidf+xml");
		Process subscriber = s_gw.peer("subscriber.xml", "127.0.0.1", s_gw.portA, true);
		s_gw.assertPassed(subscriber, "watcher in a");
		s_gw.assertPassed(notifier, "presentity in b");
		String peer = s_gw.trace("notifier.xml", s_gw.portB);
		// The marker headers must appear both on the SUBSCRIBE and on the un-SUBSCRIBE that b's
		// peer received.
		assertTrue(peer, peer.contains("TESTER_SUBSCRIBE_HEADER: TESTER_SUBSCRIBE_VALUE")
				&& peer.contains("TESTER_UNSUBSCRIBE_HEADER: TESTER_UNSUBSCRIBE_VALUE"));
	}

	@Test(timeout = 60000)
	public void imSessionReachesThePeer() throws Exception {
		// The callee listens first; the caller then drives the INVITE through the gateway.
		Process callee = s_gw.peer("im_callee.xml", "127.0.0.1", s_gw.portB, false);
		Process caller = s_gw.peer("im_caller.xml", "127.0.0.1", s_gw.portA, true);
		s_gw.assertPassed(caller, "caller in a");
		s_gw.assertPassed(callee, "callee in b");
	}
}
