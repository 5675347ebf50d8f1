/*
 * Presence-side implementor that a SIP connector returns for ServiceType.PRESENCE. Every SIP
 * request, SIP session and gateway presence callback here is an empty default, so a subclass
 * overrides only the ones it handles. The community connect and disconnect handlers stay abstract.
 * It inherits the parent binding and SipFactory handling, and reports itself as the event source.
 */
package com.ibm.rtc.gateway.sip;

import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.service.ServiceType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSessionEvent;

public abstract class BaseSipPresenceImplementor extends BaseSipImplementor implements PresenceService,
	com.ibm.rtc.gateway.service.PresenceService,
	PresenceListener, SipletPresenceInterface{

	private final static Logger _logger=Logger.getLogger(BaseSipPresenceImplementor.class.getName());



	public BaseSipPresenceImplementor(){
		super();
		// Entry is logged only at FINER; the level check skips the logging call otherwise.
		if(_logger.isLoggable(Level.FINER)) _logger.entering(BaseSipPresenceImplementor.class.getName(),"BaseSipPresenceImplementor");
	}


	/**
	 * Empty default: an incoming SUBSCRIBE gets no handling and no reply here unless a subclass
	 * overrides this.
	 */
	public void doSubscribe(SipServletRequest subscription) throws ServletException, IOException {
	}

	@Override
	public void doNotify(SipServletRequest notifyRequest) throws ServletException, IOException {
	}

	@Override
	public void doResponse(SipServletResponse response) throws ServletException, IOException {
	}


	/**
	 * Application-session lifecycle events are ignored by default.
	 */
	@Override
	public void sessionCreated(SipApplicationSessionEvent ev) {
	}
	@Override
	public void sessionDestroyed(SipApplicationSessionEvent ev) {
	}
	@Override
	public void sessionExpired(SipApplicationSessionEvent ev) {
	}
	@Override
	public void sessionReadyToInvalidate(SipApplicationSessionEvent ev) {
	}
	@Override
	public void sessionReadyToInvalidate(SipSessionEvent ev) {
	}
	@Override
	public void sessionWillPassivate(SipApplicationSessionEvent ev) {
	}
	@Override
	public void sessionDidActivate(SipApplicationSessionEvent ev) {
	}


	/**
	 * SIP-session lifecycle events are likewise ignored.
	 */
	@Override
	public void sessionCreated(SipSessionEvent ev) {
	}
	@Override
	public void sessionDestroyed(SipSessionEvent ev) {
	}
	@Override
	public void sessionWillPassivate(SipSessionEvent ev) {
	}
	@Override
	public void sessionDidActivate(SipSessionEvent ev) {
	}


	/**
	 * Gateway-side presence requests (subscribe, notify, unsubscribe, fetch, cancel) do nothing
	 * until overridden.
	 */
	@Override
	public void subscribe(SubscriptionEventImpl pei){
	}

	@Override
	public void notify(PresenceEventImpl pei) {
	}

	@Override
	public void unsubscribe(SubscriptionEventImpl pei) {
	}

	@Override
	public void fetch(PresenceEventImpl pei) {
	}


	/**
	 * Inbound presence listener callbacks are also no-ops.
	 */
	@Override
	public void onNotify(PresenceEventImpl pei) {
	}

	@Override
	public void onSubscribe(SubscriptionEventImpl sei) {
	}

	@Override
	public void onUnsubscribe(SubscriptionEventImpl sei) {
	}

	@Override
	public void onFetch(PresenceEventImpl pei) {
	}

	@Override
	public void cancelSubscribe(PresenceEventImpl pei) {
	}


	/**
	 * Final, so the event source is always this implementor.
	 */
	public final Object getSource() {
		return this;
	}

	@Override
	public final ServiceType getServiceType() {
		// Fixed to PRESENCE and final, which matches the type BaseSipConnector.getService uses to
		// select this implementor.
		return ServiceType.PRESENCE;
	}

	abstract public void communityDisconnected(ComConnectionEvent cce);

	abstract public void communityConnected(ComConnectionEvent cce);

}
