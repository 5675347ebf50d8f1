/*
 * Starts the core with diagnostics on, routes one subscription and checks that its session id
 * shows up in the subscriptions info.
 */
package com.ibm.rtc.gateway.core;

import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.session.SessionManager;

import org.junit.Test;

/**
 * With -Ddiag=true the core keeps statistics of the subscriptions it routes.
 */
public class CoreDiagnosticsTest {

	@Test(timeout = 10000)
	public void subscriptionsAreCountedWithDiag() {
		// Set before startCore so the core starts with diagnostics.
		System.setProperty("diag", "true");
		CoreManager core = TestConnector.startCore(100, 100);
		UserImpl alice = UserRepository.getInstance().getUser("alice@a.example.com", "a");
		UserImpl bob = UserRepository.getInstance().getUser("bob@b.example.com", null);
		// The session g1 is created before the event that names it is routed.
		SessionManager.getInstance().createSession("g1", SessionType.SUBSCRIBE, alice, bob);
		core.subscribe(new SubscriptionEventImpl(TestConnector.CONNECTORS.get("a"), 1, "g1", "1", alice, bob));
		// The failure message lists the info map if the key is missing.
		assertTrue(core.getSubscriptionsInfo().toString(), core.getSubscriptionsInfo().containsKey("g1"));
	}
}
