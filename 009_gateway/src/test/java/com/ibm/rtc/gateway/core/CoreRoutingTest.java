/*
 * Drives one shared CoreManager with events that look as if they came from connector a or b, then
 * checks what the TestConnector at the other end recorded. Each exchange is a round trip: a
 * request from a lands on b, the test feeds b's copy back into the core as the answer, and the
 * reply lands on a. The core, both connectors, UserRepository and SessionManager stay alive for
 * the whole class. For that reason every test uses its own session IDs.
 */
package com.ibm.rtc.gateway.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.session.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Presence and instant messages routed by the core between communities a and b, whose connectors
 * the core created from the configuration; the destination community is found from the domain.
 */
public class CoreRoutingTest {

	private static CoreManager core;
	private static TestConnector a, b;

	/**
	 * Runs once for the class, so the recorded call lists grow across tests. Assertions therefore
	 * look at the last entry, at a sublist taken after a saved size, or at entries with the test's
	 * own session ID.
	 */
	@BeforeClass
	public static void startCore() {
		core = TestConnector.startCore(100, 100);
		// The TestConnector constructor adds each instance to CONNECTORS under its community name,
		// so these lookups come after startCore.
		a = TestConnector.CONNECTORS.get("a");
		b = TestConnector.CONNECTORS.get("b");
	}

	private static UserImpl user(String id, String community) {
		return UserRepository.getInstance().getUser(id, community);
	}

	/** Subscribes alice of a to bob of b as a's connector does, and b accepts. */
	private static SubscriptionEventImpl subscribe(String sid, String bob) {
		UserImpl alice = user("alice@a.example.com", "a");
		// The session is registered with SessionManager before the core sees the event, and bob is
		// looked up with a null community.
		SessionManager.getInstance().createSession(sid, SessionType.SUBSCRIBE, alice, user(bob, null));
		SubscriptionEventImpl sub = new SubscriptionEventImpl(a, 1, sid, "1", alice, user(bob, null));
		core.subscribe(sub);
		return sub;
	}

	@Test(timeout = 10000)
	public void presenceIsRoutedBothWays() throws Exception {
		SubscriptionEventImpl sub = subscribe("p1", "bob@b.example.com");
		assertEquals("subscribe:p1", b._calls.get(b._calls.size() - 1));
		assertEquals("b", b.last().getDestinationCommunityName());

		core.onSubscribe((SubscriptionEventImpl) b.last());
		assertEquals("onSubscribe:p1", a._calls.get(a._calls.size() - 1));
		// The status is read on the event object a sent, not on b's answer; after the answer is
		// routed it must be 0.
		assertEquals(0, sub.getStatus());

		String doc = PresenceDocSAXParser.createPresenceDocument("bob@b.example.com", "open", true, false, "lunch");
		core.notify(new PresenceEventImpl(b, 3, "p1", "2", user("bob@b.example.com", "b"), user("alice@a.example.com", "a"), doc));
		assertEquals("notify:p1", a._calls.get(a._calls.size() - 1));
		PresenceEventImpl notify = (PresenceEventImpl) a.last();
		// The document reaches a as a String from getUserStatus, so it is parsed again to check
		// the first tuple.
		assertEquals("away", PresenceDocSAXParser.parse((String) notify.getUserStatus()).getAllTuples().get(0).activities);
	}

	@Test(timeout = 10000)
	public void instantMessagesAreRoutedInASession() {
		UserImpl alice = user("alice@a.example.com", "a");
		// An IM session is registered as SessionType.IM before startSession is routed.
		SessionManager.getInstance().createSession("m1", SessionType.IM, alice, user("carol@b.example.com", null));
		core.startSession(new SessionEventImpl(a, 6, "m1", "1", alice, user("carol@b.example.com", null)));
		assertEquals("startSession:m1", b._calls.get(b._calls.size() - 1));
		// b's copy of the start event is fed back as its acceptance, which the core routes to a as
		// onStartSession.
		core.onStartSession((SessionEventImpl) b.last());
		assertEquals("onStartSession:m1", a._calls.get(a._calls.size() - 1));

		core.instantMessage(new ImEventImpl(a, "m1", "2", alice, user("carol@b.example.com", "b"), "hello"));
		assertEquals("instantMessage:m1", b._calls.get(b._calls.size() - 1));
		assertEquals("hello", ((ImEventImpl) b.last()).getMessage());

		core.endSession(new SessionEventImpl(a, 7, "m1", "3", alice, user("carol@b.example.com", "b")));
		assertEquals("endSession:m1", b._calls.get(b._calls.size() - 1));
	}

	@Test(timeout = 10000)
	public void messageOutsideASessionIsFailedOnce() {
		// Saved so that only calls made during this test are compared, since earlier tests already
		// filled a's list.
		int before = a._calls.size();
		// Session none is never created in SessionManager, so the core has no session to route the
		// message in.
		core.instantMessage(new ImEventImpl(a, "none", "1", user("alice@a.example.com", "a"), user("carol@b.example.com", "b"), "hello"));
		assertEquals("[onInstantMessage:none]", a._calls.subList(before, a._calls.size()).toString());
		assertTrue(b._calls.toString(), !b._calls.contains("instantMessage:none"));
	}

	@Test(timeout = 10000)
	public void communityDownEndsSessionsAndSendsOfflinePresence() throws Exception {
		subscribe("d1", "dave@b.example.com");
		UserImpl alice = user("alice@a.example.com", "a");
		SessionManager.getInstance().createSession("d2", SessionType.IM, alice, user("dave@b.example.com", null));
		core.startSession(new SessionEventImpl(a, 6, "d2", "1", alice, user("dave@b.example.com", null)));

		// Taking b down must close what a has open towards b: IM session d2 ends and subscription
		// d1 gets a notification.
		core.communityDisconnected("b");
		try {
			assertTrue(a._calls.toString(), a._calls.contains("endSession:d2"));
			assertTrue(a._calls.toString(), a._calls.contains("notify:d1"));
			// record appends to _calls and _events together, so the position of the last notify:d1
			// call finds its event.
			PresenceEventImpl offline = (PresenceEventImpl) a._events.get(a._calls.lastIndexOf("notify:d1"));
			assertEquals("closed", PresenceDocSAXParser.parse((String) offline.getUserStatus()).getAllTuples().get(0).basicStatus);

			// While b is down, a new subscription is answered to a at once and is not forwarded to
			// b.
			subscribe("d3", "erin@b.example.com");
			assertEquals("onSubscribe:d3", a._calls.get(a._calls.size() - 1));
			assertTrue(!b._calls.contains("subscribe:d3"));
		} finally {
			// Reconnecting in finally restores b for the other tests even when an assertion above
			// fails.
			core.communityConnected("b");
		}
		// Once b is back, the held subscription d3 is delivered to it.
		assertTrue(b._calls.contains("subscribe:d3"));
	}

	@Test(timeout = 10000)
	public void subscriptionWaitsForItsCommunityToConnect() {
		// Here the requesting side a is down rather than the destination.
		core.communityDisconnected("a");
		try {
			subscribe("w1", "frank@b.example.com");
			assertTrue(!b._calls.contains("subscribe:w1"));
		} finally {
			core.communityConnected("a");
		}
		assertTrue(b._calls.contains("subscribe:w1"));
	}
}
