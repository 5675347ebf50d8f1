/*
 * Checks that the startup bean starts the core and that only its stop ends it. A terminate call
 * with the test as caller leaves the connectors running. bean.stop terminates both connectors and
 * sends a a closed presence for its open subscription t1.
 */
package com.ibm.rtc.gateway.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.core.ejb.CoreStartupBean;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.session.SessionManager;

import org.junit.Test;

/**
 * The startup bean starts the core and is the only caller it lets terminate it; terminating
 * tells subscribers their contacts are offline and stops the connectors.
 */
public class CoreStartupBeanTest {

	@Test(timeout = 10000)
	public void startupBeanStartsAndTerminatesTheCore() throws Exception {
		// Configures communities a and b before the bean starts the core.
		TestConnector.startCore(100, 100);
		CoreStartupBean bean = new CoreStartupBean();
		assertTrue(bean.start());
		TestConnector a = TestConnector.CONNECTORS.get("a");
		TestConnector b = TestConnector.CONNECTORS.get("b");
		UserImpl alice = UserRepository.getInstance().getUser("alice@a.example.com", "a");
		UserImpl bob = UserRepository.getInstance().getUser("bob@b.example.com", null);
		SessionManager.getInstance().createSession("t1", SessionType.SUBSCRIBE, alice, bob);
		CoreManager.getInstance().subscribe(new SubscriptionEventImpl(a, 1, "t1", "1", alice, bob));

		CoreManager.getInstance().terminate(this);
		assertFalse(a._calls.contains("terminate"));

		// Stopping the bean must reach terminate on both connectors and leave a notify:t1 entry in
		// a's list.
		bean.stop();
		assertTrue(a._calls.contains("terminate"));
		assertTrue(b._calls.contains("terminate"));
		PresenceEventImpl offline = (PresenceEventImpl) a._events.get(a._calls.indexOf("notify:t1"));
		assertEquals("closed", PresenceDocSAXParser.parse((String) offline.getUserStatus()).getAllTuples().get(0).basicStatus);
	}
}
