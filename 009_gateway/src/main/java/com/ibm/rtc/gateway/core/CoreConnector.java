/*
 * Wraps a connector handed to the gateway so the core can use it as a connector, a service and a
 * listener at once. The protocol type and name are read once at construction and cached.
 * coreIsReady, the community connect and disconnect calls, and terminate go straight to the
 * wrapped connector. Request calls go to an EventInterfaceWrapper, whose targets are set by
 * registerOnPresence and registerOnIm and cleared by unregister. Reply calls go to an
 * EventListenerWrapper, whose listeners are set by the registerAs*Listener methods and cleared by
 * unsetListener.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.connector.Connector;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.util.Collection;

/**
 * This is the core interface that wraps user connector.
 */
public class CoreConnector implements Connector, PresenceService, ImService,
		PresenceListener, ImListener {
	/**
	 * Boxed once from the connector's int value. getProtocolType auto-unboxes it, and
	 * getProtocolTypeInteger returns this same Integer object.
	 */
	private Integer _protocolType;
	private Connector _connector;
	private EventInterfaceWrapper _eventWrapper;
	private EventListenerWrapper  _listenerWrapper;
	private String _protocolName;

	/**
	 * Package-private, so only code in the core package can wrap a connector.
	 */
	CoreConnector(Connector connector){
		_connector = connector;
		// Read only here, so a later change in the value the connector reports is not seen by this
		// wrapper.
		_protocolType = new Integer(_connector.getProtocolType());
		_eventWrapper = new EventInterfaceWrapper();
		_listenerWrapper = new EventListenerWrapper();
		_protocolName = connector.getProtocolName();
	}

	/*
	 * @see com.ibm.rtc.gateway.connector.Connector#getProtocolType()
	 */
	/**
	 *
	 * @return the _protocolType
	 */
	public int getProtocolType() {
		return _protocolType;
	}

	/*
	 * @see com.ibm.rtc.gateway.connector.Connector#getProtocolName()
	 */
	/**
	 *
	 * @return the _protocolName
	 */
	public String getProtocolName() {
		return _protocolName;
	}

	/**
	 *
	 * @return the _protocolType
	 */
	Integer getProtocolTypeInteger() {
		return _protocolType;
	}

	/*
	 * @see com.ibm.rtc.gateway.connector.Connector#coreIsReady()
	 */
	public void coreIsReady() {
		_connector.coreIsReady();
	}

	/*
	 * @see com.ibm.rtc.gateway.connector.Connector#getImplementedServices()
	 */
	public Collection getImplementedServices() {
		// TO BE IMPLEMENTED
		return null;
	}

	/**
	 * Sets the service that the event wrapper's presence requests will reach. unregister clears
	 * these targets through the wrapper's unregisterConnector.
	 */
	void registerOnPresence(PresenceService pe) {
		_eventWrapper.registerOnPresence(pe);
	}

	void registerOnIm(ImService ie) {
		_eventWrapper.registerOnIm(ie);
	}

	void unregister() {
		_eventWrapper.unregisterConnector();
	}

	/**
	 * Listener registration is separate from service registration, so requests and replies can be
	 * sent to different objects.
	 */
	void registerAsPresenceListener(PresenceListener pl) {
		_listenerWrapper.setPresenceListener(pl);
	}

	void registerAsImListener(ImListener il) {
		_listenerWrapper.setImListener(il);
	}

	void unsetListener() {
		_listenerWrapper.unsetListener();
	}

	/*
	 * @see com.ibm.rtc.gateway.connector.Connector#communityConnected(ComConnectionEvent)
	 */
	public void communityConnected(ComConnectionEvent e) {
		_connector.communityConnected(e);

	}

	/*
	 * @see com.ibm.rtc.gateway.connector.Connector#communityDisconnected(ComConnectionEvent)
	 */
	public void communityDisconnected(ComConnectionEvent e) {
		_connector.communityDisconnected(e);

	}

	/**
	 * Requests do not reach _connector directly. They pass through _eventWrapper to whichever
	 * service was registered with registerOnPresence or registerOnIm.
	 */
	public void subscribe(SubscriptionEventImpl se) {
		_eventWrapper.subscribe(se);
	}

	public void fetch(PresenceEventImpl pe) {
		_eventWrapper.fetch(pe);
	}

	public void cancelSubscribe(PresenceEventImpl pe) {
		_eventWrapper.cancelSubscribe(pe);
	}

	public void unsubscribe(SubscriptionEventImpl se) {
		_eventWrapper.unsubscribe(se);
	}

	public void notify(PresenceEventImpl pe) {
		_eventWrapper.notify(pe);
	}

	public void startSession(SessionEventImpl se) {
		_eventWrapper.startSession(se);
	}

	public void instantMessage(ImEventImpl im) {
		_eventWrapper.instantMessage(im);
	}

	public void endSession(SessionEventImpl se) {
		_eventWrapper.endSession(se);
	}


	/**
	 * Replies pass through _listenerWrapper to the listener set by registerAsPresenceListener or
	 * registerAsImListener.
	 */
	public void onSubscribe(SubscriptionEventImpl se) {
		_listenerWrapper.onSubscribe(se);
	}

	public void onFetch(PresenceEventImpl pe) {
		_listenerWrapper.onFetch(pe);
	}

	public void onUnsubscribe(SubscriptionEventImpl se) {
		_listenerWrapper.onUnsubscribe(se);
	}

	public void onNotify(PresenceEventImpl pe) {
		_listenerWrapper.onNotify(pe);
	}

	public void onStartSession(SessionEventImpl se) {
		_listenerWrapper.onStartSession(se);
	}

	public void onInstantMessage(ImEventImpl im) {
		_listenerWrapper.onInstantMessage(im);
	}

	public void onEndSession(SessionEventImpl se) {
		_listenerWrapper.onEndSession(se);
	}

	/**
	 * Only the wrapped connector is told to terminate. The wrapper targets and listeners are
	 * cleared separately, by unregister and unsetListener.
	 */
	public void terminate() {
		_connector.terminate();

	}

	/**
	 * Returns the raw connector, so calls made on it bypass both wrappers.
	 */
	public Connector getConnector() {
		return _connector;
	}
}
