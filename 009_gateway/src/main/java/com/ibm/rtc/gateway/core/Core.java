/*
 * Declares the contract of the gateway core, keyed by community name. Connectors register their
 * presence and IM services and their listeners per community. Request calls (subscribe, fetch,
 * startSession, instantMessage and the rest) carry an event toward its target, and the matching
 * on* calls carry the reply back. CoreManager implements this contract by forwarding every call to
 * the object returned by CoreImpl.getInstance(). The interface also covers configuration access,
 * community lookup, termination and reports of community connection state.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.plugin.PluginConfigurationManager;

import java.util.Collection;
import java.util.Map;

interface Core {
	public void registerOnPresence(PresenceService service, String communityName);

	public void registerOnIm(ImService service, String communityName);


	public void subscribe(SubscriptionEventImpl se);

	public void fetch(PresenceEventImpl pe);

	public void cancelSubscribe(PresenceEventImpl pe);

	public void unsubscribe(SubscriptionEventImpl se);

	public void notify(PresenceEventImpl pe);

	public void startSession(SessionEventImpl se);

	public void instantMessage(ImEventImpl im);

	public void endSession(SessionEventImpl se);


	public void registerAsPresenceListener(PresenceListener pl, String communityName);

	public void registerAsImListener(ImListener il, String communityName);


	public void onSubscribe(SubscriptionEventImpl se);

	public void onFetch(PresenceEventImpl pe);

	public void onUnsubscribe(SubscriptionEventImpl se);

	public void onNotify(PresenceEventImpl pe);

	public void onStartSession(SessionEventImpl se);

	public void onInstantMessage(ImEventImpl im);

	public void onEndSession(SessionEventImpl se);


	public ConfigurationManager getConfigurationManager();
	
	public Collection getAvailableCommunities();


	public PluginConfigurationManager getPluginConfigurationManager();
	
	/**
	 * In CoreManager, this call only proceeds when the caller's runtime class name equals one
	 * fixed class name. Otherwise it logs a severe message and returns without terminating.
	 */
	public void terminate(Object caller);
	
	public Map getCommunities();
	
	/**
	 * CoreManager forwards these three status reports unchanged to the core implementation.
	 */
	public void addErrorMessage(String community, String error, boolean isCommunityConnected);
	public void communityDisconnected(String community);
	public void communityConnected(String community);
}
