/*
 * IM and session-side implementor that a SIP connector returns for ServiceType.IM. Unlike the
 * presence base, it makes subclasses implement every SIP request handler, every session lifecycle
 * event, and every gateway session and instant-message operation. Only the ready-to-invalidate
 * events are left as empty defaults. The protocol type comes from the owning connector, so
 * setParent must have run first.
 */
package com.ibm.rtc.gateway.sip;

import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.SessionListener;
import com.ibm.rtc.gateway.connector.SessionService;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.service.ImService;
import com.ibm.rtc.gateway.service.ServiceType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSessionEvent;

/*
 * GENERAL COMMENTS:
 * all contacts creation(from buddy list) should be done in 'core' for both community and p2p connectors
 */
public abstract class BaseSipSessionImplementor extends BaseSipImplementor implements ImService,
SipletSessionInterface,
SessionService,
SessionListener,
com.ibm.rtc.gateway.connector.ImService,
ImListener{


	/**
	 * Every SIP method handler is abstract: a subclass must handle MESSAGE, INFO, BYE, responses,
	 * ACK, INVITE and CANCEL.
	 */
	@Override
	public abstract void doMessage(SipServletRequest req) throws ServletException, IOException;
	@Override
	public abstract  void doInfo(SipServletRequest req) throws ServletException, IOException;
	@Override
	public abstract  void doBye(SipServletRequest req) throws ServletException, IOException;
	@Override
	public abstract void doResponse(SipServletResponse resp)throws ServletException, IOException;
	@Override
	public abstract void doAck(SipServletRequest req)throws ServletException, IOException;
	@Override
	public abstract void doInvite(SipServletRequest req)throws ServletException, IOException;
	@Override
	public abstract void doCancel(SipServletRequest req) throws ServletException, IOException;

	/**
	 * The subclass must handle lifecycle events for both application sessions and SIP sessions.
	 */
	@Override
	public abstract void sessionCreated(SipApplicationSessionEvent ev);
	@Override
	public abstract void sessionDestroyed(SipApplicationSessionEvent ev);
	@Override
	public abstract void sessionWillPassivate(SipApplicationSessionEvent ev);
	@Override
	public abstract void sessionDidActivate(SipApplicationSessionEvent ev);


	@Override
	public abstract void sessionCreated(SipSessionEvent ev);
	@Override
	public abstract void sessionDestroyed(SipSessionEvent ev);
	@Override
	public abstract void sessionWillPassivate(SipSessionEvent ev);
	@Override
	public abstract void sessionDidActivate(SipSessionEvent ev);

	/**
	 * Ready-to-invalidate events need no action by default, so overriding them is optional.
	 */
	@Override
	public void sessionReadyToInvalidate(SipApplicationSessionEvent ev) {
	}
	@Override
	public void sessionReadyToInvalidate(SipSessionEvent ev) {
	}


	/**
	 * Gateway operations are left to the subclass: the outbound start, end and message calls, and
	 * the inbound on* callbacks.
	 */
	@Override
	public abstract void endSession(SessionEventImpl sei);
	@Override
	public abstract void startSession(SessionEventImpl sei);
	@Override
	public abstract void instantMessage(ImEventImpl imTo);
	@Override
	public abstract void onInstantMessage(ImEventImpl imFrom) ;
	@Override
	public abstract void onEndSession(SessionEventImpl sei);
	@Override
	public abstract void onStartSession(SessionEventImpl sei);


	/**
	 * Final, so this implementor is always its own event source.
	 */
	public final Object getSource() {
		return this;
	}

	// connector protocol type
	@Override
	public final int getProtocolType() {
		// Made final here, so subclasses cannot replace the owner lookup; it fails if no owner was
		// bound.
		return _ownerConnector.getProtocolType();
	}

	final public  ServiceType getServiceType() {
		// Fixed to IM, which matches the type BaseSipConnector.getService uses to select this
		// implementor.
		return ServiceType.IM;
	}

	/**
	 * Each subclass must handle changes to the community connection.
	 */
	abstract public void communityDisconnected(ComConnectionEvent cce);

	abstract public void communityConnected(ComConnectionEvent cce);

}
