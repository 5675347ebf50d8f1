/*
 * Starts the core once with limits of 1 for both tests and drives it through connector a; the
 * TestConnector call logs, with entries such as subscribe:s1, show what reached each side.
 */
package com.ibm.rtc.gateway.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.session.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configured limits, counted over the sessions the connectors created: past them the core
 * parks subscriptions for a later retry instead of passing them on, and refuses sessions (status 9).
 */
public class CoreLimitsTest {

	private static CoreManager core;
	private static TestConnector a, b;

	@BeforeClass
	public static void startCore() {
		// Both tests use this one core.
		core = TestConnector.startCore(1, 1);
		a = TestConnector.CONNECTORS.get("a");
		b = TestConnector.CONNECTORS.get("b");
	}

	private static UserImpl user(String id, String community) {
		return UserRepository.getInstance().getUser(id, community);
	}

	@Test(timeout = 10000)
	public void subscriptionsPastTheLimitAreRefused() {
		// Two rounds against a limit of 1: the first passes, the second is over the limit.
		for (int i = 1; i <= 2; i++) {
			UserImpl alice = user("alice@a.example.com", "a");
			// The session is created before its event is routed.
			SessionManager.getInstance().createSession("s" + i, SessionType.SUBSCRIBE, alice, user("bob" + i + "@b.example.com", null));
			SubscriptionEventImpl sub = new SubscriptionEventImpl(a, 1, "s" + i, "1", alice, user("bob" + i + "@b.example.com", null));
			core.subscribe(sub);
		}
		assertTrue(b._calls.contains("subscribe:s1"));
		assertFalse(b._calls.contains("subscribe:s2"));
		// A parked subscription gets no answer back to a, unlike the refused session below.
		assertFalse(a._calls.contains("onSubscribe:s2"));
	}

	@Test(timeout = 10000)
	public void sessionsPastTheLimitAreRefused() {
		for (int i = 1; i <= 2; i++) {
			UserImpl alice = user("alice@a.example.com", "a");
			SessionManager.getInstance().createSession("m" + i, SessionType.IM, alice, user("carol@b.example.com", null));
			SessionEventImpl start = new SessionEventImpl(a, 6, "m" + i, "1", alice, user("carol@b.example.com", null));
			core.startSession(start);
			// Round 1 gets status 0 and round 2 gets status 9.
			assertEquals(i < 2 ? 0 : 9, start.getStatus());
		}
		// The refusal goes back to a as its last call, while b's last call is still the first
		// session's start.
		assertEquals("onStartSession:m2", a._calls.get(a._calls.size() - 1));
		assertEquals("startSession:m1", b._calls.get(b._calls.size() - 1));
	}
}
