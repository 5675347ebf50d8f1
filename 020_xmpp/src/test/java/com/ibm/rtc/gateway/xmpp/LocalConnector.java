package com.ibm.rtc.gateway.xmpp;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.Connector;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.dto.interfaces.impl.CommunityImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.ProtocolConnectorImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.RTCServerImpl;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The connector of the gateway's own community in the tests: the core creates it by class name; it queues what the core hands it. */
public class LocalConnector implements Connector, PresenceService, PresenceListener, ImService, ImListener {

	static LocalConnector INSTANCE;
	final String _name;
	/**
	 * Pairs of call name and event, filled by core threads and read by the test thread; the queue
	 * is unbounded, so record never blocks.
	 */
	private final BlockingQueue<Object[]> _calls = new LinkedBlockingQueue<Object[]>();

	/** The gateway's configuration: community local (domain gw.test, the gateway's own) and community xmpp (domain xmpp.test on 127.0.0.2 at that port, with that transport). */
	static void configure(int transport, int peerPort) {
		System.setProperty("configxml", "true");
		ConfigurationManager config = ConfigurationManager.getInstance();
		// Clears the communities so a second call in one JVM leaves only the two built here.
		config.getCommunities().clear();
		config.setMaxSubscriptions(100);
		config.setMaxIMSessions(100);
		// One connector description is shared: it goes into the global connector list and into the
		// xmpp community below.
		ProtocolConnectorImpl xmppConnector = new ProtocolConnectorImpl("XMPP", XMPPConnector.class.getName(), 5);
		config.getConnectors().add(xmppConnector);
		CommunityImpl local = new CommunityImpl("local");
		local.addConnector(new ProtocolConnectorImpl("LOCAL", LocalConnector.class.getName(), 40));
		local.addDomain("gw.test");
		local.setInternalCommunity(true);
		local.addRTCServer(new RTCServerImpl(null, "127.0.0.1", 1516));
		CommunityImpl xmpp = new CommunityImpl("xmpp");
		xmpp.addConnector(xmppConnector);
		xmpp.addDomain("xmpp.test");
		// XMPPConnectorTest documents transport 0 as dialback and 1 as TLS with SASL EXTERNAL.
		RTCServerImpl peer = new RTCServerImpl(null, "127.0.0.2", peerPort);
		peer.setTransport(transport);
		xmpp.addRTCServer(peer);
		config.getCommunities().add(local);
		config.getCommunities().add(xmpp);
	}

	public LocalConnector(Community community) {
		_name = community.getName();
		INSTANCE = this;
	}

	/** The next call of the given name within 30 s, skipping others. */
	EventImpl await(String call) throws InterruptedException {
		// The deadline is fixed once, so skipped calls do not stretch the 30 s; each skipped call
		// is consumed and lost to later awaits, and a poll with no time left returns null at once
		// when the queue is empty.
		long end = System.currentTimeMillis() + 30000;
		for (Object[] c; (c = _calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (c[0].equals(call)) return (EventImpl) c[1];
		}
		throw new AssertionError("no " + call);
	}

	private void record(String call, EventImpl e) {
		_calls.add(new Object[] { call, e });
	}

	/**
	 * Registers this connector under its community name in all four roles before telling the core
	 * the community is connected.
	 */
	public void coreIsReady() {
		CoreManager core = CoreManager.getInstance();
		core.registerOnPresence(this, _name);
		core.registerAsPresenceListener(this, _name);
		core.registerOnIm(this, _name);
		core.registerAsImListener(this, _name);
		core.communityConnected(_name);
	}

	public int getProtocolType() { return 40; }
	public String getProtocolName() { return "LOCAL"; }
	public Collection getImplementedServices() { return null; }
	public void communityConnected(ComConnectionEvent event) { }
	public void communityDisconnected(ComConnectionEvent event) { }
	/**
	 * terminate records a null event, so await("terminate") returns null.
	 */
	public void terminate() { record("terminate", null); }

	public void subscribe(SubscriptionEventImpl e) { record("subscribe", e); }
	public void unsubscribe(SubscriptionEventImpl e) { record("unsubscribe", e); }
	public void fetch(PresenceEventImpl e) { record("fetch", e); }
	public void cancelSubscribe(PresenceEventImpl e) { record("cancelSubscribe", e); }
	public void notify(PresenceEventImpl e) { record("notify", e); }
	public void onSubscribe(SubscriptionEventImpl e) { record("onSubscribe", e); }
	public void onUnsubscribe(SubscriptionEventImpl e) { record("onUnsubscribe", e); }
	public void onFetch(PresenceEventImpl e) { record("onFetch", e); }
	public void onNotify(PresenceEventImpl e) { record("onNotify", e); }
	public void startSession(SessionEventImpl e) { record("startSession", e); }
	public void endSession(SessionEventImpl e) { record("endSession", e); }
	public void instantMessage(ImEventImpl e) { record("instantMessage", e); }
	public void onStartSession(SessionEventImpl e) { record("onStartSession", e); }
	public void onEndSession(SessionEventImpl e) { record("onEndSession", e); }
	public void onInstantMessage(ImEventImpl e) { record("onInstantMessage", e); }
}
