package com.ibm.rtc.gateway.nativesip;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two SIP/SIMPLE communities on two sipp peers: presence and session-mode IM cross the gateway.
 */
public class NativeSipCommunitiesTest {
	/**
	 * Both communities run the native SIP connector, so every test here crosses from community a
	 * to community b over SIP alone.
	 */
	private static final String NATIVE = NativeSipConnector.class.getName();
	private static GatewayRun s_gw;

	@BeforeClass
	public static void start() throws Exception {
		// Started once for the whole class, so all tests share one gateway and its two ports.
		s_gw = new GatewayRun(NATIVE, "127.0.0.1", NATIVE, "127.0.0.1", "-Dkeepalive=false");
	}

	@AfterClass
	public static void stop() {
		s_gw.close();
	}

	/**
	 * SUBSCRIBE a to b comes out as SUBSCRIBE to b's peer, its NOTIFY reaches a; un-SUBSCRIBE ends both, and the
	 * terminating NOTIFY names the watched user.
	 */
	@Test(timeout = 60000)
	public void subscriptionCrossesCommunities() throws Exception {
		// The notifier on b's port starts before the subscriber on a's port, so it is already
		// listening when the gateway forwards the SUBSCRIBE. The ctype key hands
		// application/pidf+xml to the scenario.
		Process notifier = s_gw.peer("notifier.xml", "127.0.0.1", s_gw.portB, false, "-key", "ctype", "application/pidf+xml");
		Process subscriber = s_gw.peer("subscriber.xml", "127.0.0.1", s_gw.portA, true);
		s_gw.assertPassed(subscriber, "watcher in a");
		s_gw.assertPassed(notifier, "presentity in b");
	}

	/** A SUBSCRIBE to a user of a domain that no community serves is answered with a 500. */
	@Test(timeout = 60000)
	public void subscriptionToAnUnknownDomainIsRefused() throws Exception {
		// The watched key points the SUBSCRIBE at a domain that no configured community serves.
		Process subscriber = s_gw.peer("subscriber_refused.xml", "127.0.0.1", s_gw.portA, true, "-key", "watched",
				"zed@nowhere.example.org");
		s_gw.assertPassed(subscriber, "watcher of an unknown domain");
	}

	/** INVITE, MESSAGE in the dialog and BYE from a reach b's peer. */
	@Test(timeout = 60000)
	public void sessionModeImCrossesCommunities() throws Exception {
		// As with presence, the waiting side on b starts first.
		Process callee = s_gw.peer("im_callee.xml", "127.0.0.1", s_gw.portB, false);
		Process caller = s_gw.peer("im_caller.xml", "127.0.0.1", s_gw.portA, true);
		s_gw.assertPassed(caller, "caller in a");
		s_gw.assertPassed(callee, "callee in b");
	}
}
