/*
 * Stands in for a protocol connector of communities a and b. startCore writes a configuration that
 * names this class, and each instance registers itself with the core in coreIsReady. Every service
 * and listener method only records what it was handed, so tests can drive the core and then read
 * _calls and _events. terminate records a bare entry with no event.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.Connector;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.dto.interfaces.impl.CommunityImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.ProtocolConnectorImpl;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connector the core creates by class name; it joins the core as real connectors do and records
 * what the core hands it, as "method:sessionID".
 */
public class TestConnector implements Connector, PresenceService, PresenceListener, ImService, ImListener {

	/**
	 * Static and keyed by community name; a later instance for the same name replaces the earlier
	 * one, so lookups see the connector built last.
	 */
	static final Map<String, TestConnector> CONNECTORS = new HashMap<String, TestConnector>();

	final String _name;
	/**
	 * Entries read like subscribe:p1, the method name joined to the event's session ID.
	 */
	final List<String> _calls = new ArrayList<String>();
	/**
	 * Kept in step with _calls by record, except that terminate adds no event.
	 */
	final List<EventImpl> _events = new ArrayList<EventImpl>();

	public TestConnector(Community community) {
		_name = community.getName();
		CONNECTORS.put(_name, this);
	}

	/** Configures communities a and b served by this class with the given limits, then starts the core. */
	static CoreManager startCore(int maxSubscriptions, int maxImSessions) {
		System.setProperty("configxml", "true");
		ConfigurationManager config = ConfigurationManager.getInstance();
		// Clearing first lets startCore run again in the same JVM without adding a second a and b.
		config.getCommunities().clear();
		for (String name : new String[] { "a", "b" }) {
			CommunityImpl community = new CommunityImpl(name);
			// Protocol name TEST and type 40 match getProtocolName and getProtocolType below.
			community.addConnector(new ProtocolConnectorImpl("TEST", TestConnector.class.getName(), 40));
			community.addDomain(name + ".example.com");
			config.getCommunities().add(community);
		}
		config.setMaxSubscriptions(maxSubscriptions);
		config.setMaxIMSessions(maxImSessions);
		return CoreManager.getInstance();
	}

	private void record(String call, EventImpl event) {
		_calls.add(call + ":" + event.getSessionID());
		_events.add(event);
	}

	/**
	 * Throws IndexOutOfBoundsException when nothing has been recorded yet.
	 */
	EventImpl last() {
		return _events.get(_events.size() - 1);
	}

	/**
	 * Called by the core once it is up. The connector registers as presence service, presence
	 * listener, IM service and IM listener for its own community. It reports the community
	 * connected only after those four registrations.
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
	public String getProtocolName() { return "TEST"; }
	public Collection getImplementedServices() { return null; }
	/**
	 * Connection events are ignored; community state reaches the core through the
	 * communityConnected call in coreIsReady.
	 */
	public void communityConnected(ComConnectionEvent event) { }
	public void communityDisconnected(ComConnectionEvent event) { }
	public void terminate() { _calls.add("terminate"); }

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
