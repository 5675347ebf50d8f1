package com.ibm.rtc.gateway.core;

import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.session.SessionManager;

import org.junit.Test;

/**
 * Inside the application server the core hosts the message handler plug-ins of the extension
 * registry; with none configured, requests pass.
 */
public class CorePluginHostTest {

	@Test(timeout = 10000)
	public void subscriptionPassesWithNoPlugins() {
		System.setProperty("was.install.root", System.getProperty("java.io.tmpdir"));
		CoreManager core = TestConnector.startCore(100, 100);
		UserImpl alice = UserRepository.getInstance().getUser("alice@a.example.com", "a");
		UserImpl bob = UserRepository.getInstance().getUser("bob@b.example.com", "b");
		SessionManager.getInstance().createSession("w1", SessionType.SUBSCRIBE, alice, bob);
		core.subscribe(new SubscriptionEventImpl(TestConnector.CONNECTORS.get("a"), 1, "w1", "1", alice, bob));
		assertTrue(TestConnector.CONNECTORS.get("b")._calls.toString(), TestConnector.CONNECTORS.get("b")._calls.contains("subscribe:w1"));
	}
}
