/*
 * Registers the example handler's plugin.xml with the extension registry, configures an enabled
 * handler of the same name, captures that handler's log records and routes one subscription. It
 * expects the load message first, then the subscribe line, and the request still reaching b.
 */
package com.ibm.rtc.gateway.core;

import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.dto.interfaces.impl.MessageHandlerImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.plugin.MessageHandlerExample;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.session.SessionManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.junit.Test;

/**
 * Inside the application server the core hosts the message handler plug-ins of the extension
 * registry: a configured, enabled handler is loaded and sees the requests, which pass.
 */
public class CorePluginHostTest {

	@Test(timeout = 10000)
	public void configuredHandlerIsLoadedAndSeesTheSubscription() throws Exception {
		System.setProperty("was.install.root", System.getProperty("java.io.tmpdir"));
		System.setProperty("configxml", "true");
		IExtensionRegistry registry = (IExtensionRegistry) new InitialContext().lookup("services/extensionregistry/global");
		// The path is relative, so the test must run from the repository root.
		registry.addContribution(new FileInputStream("009_gateway/src/main/config/handler/plugin.xml"),
				ContributorFactorySimple.createContributor("com.ibm.rtc.gateway.plugin.example"), false, "handler", null, null);
		final List<String> logged = new ArrayList<String>();
		Logger log = Logger.getLogger(MessageHandlerExample.class.getName());
		// Added before startCore so that the message from init is the first one captured.
		log.addHandler(new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		MessageHandlerImpl handler = new MessageHandlerImpl();
		// Same string as PLUGIN_ID and the extension id in plugin.xml.
		handler.setName("com.ibm.rtc.gateway.plugin.example.logger");
		handler.setEnabled(true);
		// Added before the core starts, which is when the test expects the handler to be loaded.
		ConfigurationManager.getInstance().getPlugins().add(handler);

		CoreManager core = TestConnector.startCore(100, 100);
		UserImpl alice = UserRepository.getInstance().getUser("alice@a.example.com", "a");
		// bob is given community b here, which the log line shows in parentheses.
		UserImpl bob = UserRepository.getInstance().getUser("bob@b.example.com", "b");
		SessionManager.getInstance().createSession("w1", SessionType.SUBSCRIBE, alice, bob);
		core.subscribe(new SubscriptionEventImpl(TestConnector.CONNECTORS.get("a"), 1, "w1", "1", alice, bob));
		assertTrue(logged.toString(), logged.get(0).startsWith("Message handler example loaded"));
		// The exact text that log builds for a subscribe event.
		assertTrue(logged.toString(), logged.contains("Message handler example: subscribe from alice@a.example.com (a) to bob@b.example.com (b)"));
		// The handler only logs, so the subscription still reaches b.
		assertTrue(TestConnector.CONNECTORS.get("b")._calls.toString(), TestConnector.CONNECTORS.get("b")._calls.contains("subscribe:w1"));
	}
}
