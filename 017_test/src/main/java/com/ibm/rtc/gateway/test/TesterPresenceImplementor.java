package com.ibm.rtc.gateway.test;

import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.EventStatusImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.nativesip.NativeSipPresenceImplementor;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

/**
 * Exists only for test purposes, adds marker headers to the handled messages
 */
public class TesterPresenceImplementor extends NativeSipPresenceImplementor {

	/**
	 * Each hook that alters a message adds one header pair from these constants, so a test can
	 * read back which hooks ran on a given message.
	 */
	private static final String TESTER_SUBSCRIBE_HEADER = "TESTER_SUBSCRIBE_HEADER";
	private static final String TESTER_SUBSCRIBE_VALUE = "TESTER_SUBSCRIBE_VALUE";

	private static final String TESTER_NOTIFY_HEADER = "TESTER_NOTIFY_HEADER";
	private static final String TESTER_NOTIFY_VALUE = "TESTER_NOTIFY_VALUE";
	
	private static final String TESTER_NOTIFY_TERMINATED_HEADER = "TESTER_NOTIFY_TERMINATED_HEADER";
	private static final String TESTER_NOTIFY_TERMINATED_VALUE = "TESTER_NOTIFY_TERMINATED_VALUE";

	private static final String TESTER_UNSUBSCRIBE_HEADER = "TESTER_UNSUBSCRIBE_HEADER";
	private static final String TESTER_UNSUBSCRIBE_VALUE = "TESTER_UNSUBSCRIBE_VALUE";
	
	private static final String TESTER_ONSUBSCRIBE_HEADER = "TESTER_ONSUBSCRIBE_HEADER";
	private static final String TESTER_ONSUBSCRIBE_VALUE = "TESTER_ONSUBSCRIBE_VALUE";

	private static final String TESTER_ONNOTIFY_HEADER = "TESTER_ONNOTIFY_HEADER";
	private static final String TESTER_ONNOTIFY_VALUE = "TESTER_ONNOTIFY_VALUE";

	private static final String TESTER_ONUNSUBSCRIBE_HEADER = "TESTER_ONUNSUBSCRIBE_HEADER";
	private static final String TESTER_ONUNSUBSCRIBE_VALUE = "TESTER_ONUNSUBSCRIBE_VALUE";
	
	private static final Logger _logger = Logger.getLogger(TesterPresenceImplementor.class.getName());
   	
	/**
	 * Only logs entry; all behaviour comes from the overridden hooks below.
	 */
	public  TesterPresenceImplementor(){
		_logger.entering(TesterPresenceImplementor.class.getName(), "TesterPresenceImplementor");
	}

	/**
	 * Before sending a SUBSCRIBE message to the Community 
	 * @return true to send the message, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean coreSubscribeExtension(EventImpl p_connector, SipServletRequest req)
	{
		 _logger.entering(TesterPresenceImplementor.class.getName(), "coreSubscribeExtension");
		 // The header is added before the method returns true, so it goes out with the SUBSCRIBE,
		 // as the Javadoc says changes made here are kept.
		 req.addHeader(TESTER_SUBSCRIBE_HEADER, TESTER_SUBSCRIBE_VALUE);
		return true;
	}

	/**
	 * Before sending an un-SUBSCRIBE (expire 0) message to the Community 
	 * @return true to send the message, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected  boolean coreUnsubscribeExtension(EventImpl p_connector,SipServletRequest req)
	{
		 _logger.entering(TesterPresenceImplementor.class.getName(), "coreUnsubscribeExtension");
		 // A header name distinct from the SUBSCRIBE one lets a test tell an un-SUBSCRIBE (expires
		 // 0) apart from a normal SUBSCRIBE.
		 req.addHeader(TESTER_UNSUBSCRIBE_HEADER, TESTER_UNSUBSCRIBE_VALUE);
		return true;
	}

	/**
	 * Before sending a NOTIFY message to the Community or any other hook 
	 * @return true to send the message, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected  boolean coreNotifyExtension(PresenceEventImpl p_connector,SipServletRequest req)
	{
		 _logger.entering(TesterPresenceImplementor.class.getName(), "coreNotifyExtension");
		 // Returning false here would discard the NOTIFY, so this hook must keep returning true
		 // for the marker to be seen at all.
		 req.addHeader(TESTER_NOTIFY_HEADER, TESTER_NOTIFY_VALUE);
		return true;
	}

	/**
	 * After receiving a response to a SUBSCRIBE message to the Community 
	 * @return true to pass the message to the application, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean coreOnSubscribeExtension(EventImpl p_subsEvent, SipServletResponse resp)
	{
		 _logger.entering(TesterPresenceImplementor.class.getName(), "coreOnSubscribeExtension");
		 // The marker is written onto the received response before it is passed on, so the
		 // application sees the header as if the peer had sent it.
		 resp.addHeader(TESTER_ONSUBSCRIBE_HEADER, TESTER_ONSUBSCRIBE_VALUE);
		return true;
	}

	/**
	 * After receiving a NOTIFY message from the Community or any other hook
	 * @return true to pass the message to the application, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean coreOnNotifyExtension(EventImpl p_subsEvent, SipServletResponse resp)
	{
		 _logger.entering(TesterPresenceImplementor.class.getName(), "coreOnNotifyExtension");
		 // This hook receives a SipServletResponse rather than a request, so the marker lands on
		 // that response object.
		 resp.addHeader(TESTER_ONNOTIFY_HEADER, TESTER_ONNOTIFY_VALUE);
		return true;
	}

	/**
	 * After receiving a response to an SUBSCRIBE (0) message to the Community 
	 * @return true to pass the message to the application, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean coreOnUnsubscribeExtension(EventImpl p_subsEvent, SipServletResponse resp)
	{
		 _logger.entering(TesterPresenceImplementor.class.getName(), "coreOnUnsubscribeExtension");
		 // The marker is added unconditionally, whatever the response status code is.
		 resp.addHeader(TESTER_ONUNSUBSCRIBE_HEADER, TESTER_ONUNSUBSCRIBE_VALUE);
		return true;
	}

	/**
	 * 
	 * @param connectedEvent The event data
	 * @return true to allow the operation (fire an event), false to prevent it.
	 */
	protected boolean coreCommunityConnectedExtension(ComConnectionEvent connectedEvent){
		 _logger.entering(TesterPresenceImplementor.class.getName(), "coreCommunityConnectedExtension");
		// No marker is possible here because the hook gets no SIP message, only the connection
		// event; returning true lets the event fire.
		return true;
	}
	
	/**
	 * 
	 * @param disconnectedEvent The event data
	 * @return true to allow the operation (fire an event), false to prevent it.
	 */
	protected boolean coreCommunityDisconnectedExtension(ComConnectionEvent disconnectedEvent){
		_logger.entering(TesterPresenceImplementor.class.getName(), "coreCommunityDisconnectedExtension");
		return true; // allow
	}
	
	/**
	 * Occurs just before termination of the connector
	 * @return true to allow the operation, false to prevent it.
	 */
	protected boolean coreTerminateExtension()
	{
		_logger.entering(TesterPresenceImplementor.class.getName(), "coreTerminateExtension");
		return true; // allow
	}

	/**
	 * Before handling a SUBSCRIBE message
	 * @return true to send the message, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean sipSubscribeExtension(SipServletRequest req, EventImpl eventImpl)
	{
		// These sip-side hooks add no headers, so only the core hooks and sipNotifyTerminated
		// leave markers on messages.
		_logger.entering(TesterPresenceImplementor.class.getName(), "sipSubscribeExtension");
		
		return true; // allow
	}

	/**
	 * Before handling an un-SUBSCRIBE (expires=0) message
	 * @return true to send the message, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean sipUnsubscribeExtension(SipServletRequest req, EventImpl eventImpl)
	{
		_logger.entering(TesterPresenceImplementor.class.getName(), "sipUnsubscribeExtension");
		return true; // allow

	}

	/**
	 * Before handling a 'lost context' re-SUBSCRIBE message (SUBSCRIBE cannot be found in caches)
	 * @return true to send the message, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean sipResubscribeExtension(SipServletRequest req)
	{
		// This hook takes only the request, with no event object, since it handles a re-SUBSCRIBE
		// whose context is not found in caches.
		_logger.entering(TesterPresenceImplementor.class.getName(), "sipResubscribeExtension");
		return true; // allow

	}

	/**
	 * Before handling a NOTIFY message
	 * @return true to send the message, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean sipNotifyExtension(SipServletRequest req, PresenceEventImpl eventImpl)
	{
		_logger.entering(TesterPresenceImplementor.class.getName(), "sipNotifyExtension");
		return true; // allow

	}

	/**
	 * Before handling any response	 
	 * @return true to send the message, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean sipResponseExtension(SipServletResponse resp, EventStatusImpl p_subsEvent)
	{
		_logger.entering(TesterPresenceImplementor.class.getName(), "sipResponseExtension");
		return true; // allow
	}

	/**
	 * Whenever a new SipApplicationSession is created (see javax.servlet.sip.SipApplicationSession) 
	 * @return true to set the callback, false to ignore/revert it
	 */
	protected boolean sipSessionCreatedExtension(SipApplicationSessionEvent ev)
	{
		_logger.entering(TesterPresenceImplementor.class.getName(), "sipSessionCreatedExtension");
		return true; // allow the callback
	}

	/**
	 * Whenever a SipApplicationSession is terminated (see javax.servlet.sip.SipApplicationSession) 
	 * @return true to set the callback, false to ignore/revert it
	 */
	protected boolean sipSessionDestroyedExtension(SipApplicationSessionEvent ev)
	{
		_logger.entering(TesterPresenceImplementor.class.getName(), "sipSessionDestroyedExtension");
		return true; // allow the callback
	}
	
	/**
	 * Whenever a SIP (incoming) session is about to expire (see javax.servlet.sip.SipApplicationSession)
	 * The extension has basically two operations: 
	 *  1. ask the session to be invalidated (return true)
	 *  2. extend the session's life (return false)
	 */
	protected boolean sipInSessionExpiredExtension(SipApplicationSessionEvent ev){
		// Returning true asks for the expiring incoming session to be invalidated; returning false
		// would extend its life instead.
		_logger.logp(Level.FINEST, TesterPresenceImplementor.class.getName(), "sipInSessionExpiredExtension", "not implemented");
		return true; // allow the default
	}
	
	/**
	 * Whenever a SIP (outgoing) session is about to expire (see javax.servlet.sip.SipApplicationSession)
	 * The extension's result is ignored. Invalidation can be assured either by setting an Invalidation Timout (infinite) so that the value as declared
	 * in the xml descriptor will be used, or by explicitly calling invalidate, during this callback.
	 */
	protected void sipOutSessionExpiredExtension(SipApplicationSessionEvent ev){
		// The return type is void, so nothing done here can stop the outgoing session from
		// expiring.
		_logger.logp(Level.FINEST, TesterPresenceImplementor.class.getName(), "sipOutSessionExpiredExtension", "not implemented");
	}
	
	/**
	 * Before handling a NOTIFY message
	 * @return true to send the message, false to discard it.
	 * All modifications to the message will be taken into account
	 */
	protected boolean sipNotifyTerminated(SipServletRequest req)
	{
		// The log line names NativeSipPresenceImplementor as its source class, unlike the other
		// hooks in this class.
		_logger.logp(Level.FINEST, NativeSipPresenceImplementor.class.getName(), "sipNotifyTerminated", "not implemented");
		// This is the only sip-side hook that marks its message, giving a terminating NOTIFY a
		// header that is separate from the core NOTIFY marker.
		req.addHeader(TESTER_NOTIFY_TERMINATED_HEADER, TESTER_NOTIFY_TERMINATED_VALUE);
		return true;
	}
}
