package com.ibm.rtc.gateway.nativesip;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.dto.interfaces.ConnectionType;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.failover.BaseFailover;
import com.ibm.rtc.gateway.failover.FailoverParticipant;
import com.ibm.rtc.gateway.nativesip.stat.SIPStatCollector;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.sip.BaseSipImplementor;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;

/**
 * This class takes care of functionality needed for SIP sessions (Presence)
 * initiated by Core:
 * Core -> NSIP :Subscription-type-sip request (SUBSCRIBE)
 * Core -> NSIP :Unsubscribe (SUBSCRIBE with expires=0)
 */
public class PresenceSesssionsInitiatedByCore extends BaseSipImplementor implements FailoverParticipant{

	private static final String s_className=PresenceSesssionsInitiatedByCore.class.getName();
	

	/** the logger of the class */
	public static final Logger s_logger= Logger.getLogger(s_className,LoggerMultiLangUtil.getRsrcBundleName(PresenceSesssionsInitiatedByCore.class));
	
	private static final String  SEND_UNSUBSCRIBE_METHOD_NAME = "sendUnsubscribe";
	private static final String  HANDLE_FETCH_NOTIFY_METHOD_NAME = "handleFetchNotify";
	private static final String  HANDLE_TERMINATED_NOTIFY_REQ_METHOD_NAME = "handleTerminatedNotifyReq";
	private static final String  HANDLE_RESPONSE_TO_UN_SUBS_METHOD_NAME = "handleResponseToUnSubs";
	private static final String  HANDLE_RESPONSE_TO_FETCH_SUBSCRIBE_METHOD_NAME = "handleResponseToFetchSubscribe";
	private static final String  HANDLE_RESPONSE_TO_SUBSCRIBE_METHOD_NAME = "handleResponseToSubscribe";
	private static final String  HANDLE_OUT_SESSION_EXPIRED_METHOD_NAME = "handleOutSessionExpired";
	
	final static String DUE_2_UNSUB = "DUE_TO_UNSUB";
	
	/**
	 * An object to hold key that will help us to move sessions when in failover mode
	 */
	private static final String SPECIAL_KEY = "specialKey"; 

	/** the default content encoding */
	protected static final String DEFAULT_CONTENT_ENCODING = "UTF-8";
	protected static final int FIVE_MINUTE=5;
	/** lower bound of the random session expiration, as a part of the full expiration time */
	protected static final double s_ratioForSessionExpirationDistribution = 0.75;
	protected static Random s_random = new Random(System.currentTimeMillis());

	private static final String SESSION_REPLICATED =  "SESSION_REPLICATED";
	
	final protected NativeSipPresenceImplementor _presenceImp;
	/**
	 * Object that handle failover logic
	 */
	final BaseFailover _failoverManager = new SIPFailoverManager(this);
	
	private static final String FETCH_SESSION = "FETCH_SESSION"; 
	
	private static final String IGNORE_THIS_REQUEST = "IGNORE_THIS_REQUEST"; 
	

	/**
	 * this is a constructor
	 * @param owner The native SIP presence implementor.  
	 */
	public PresenceSesssionsInitiatedByCore(NativeSipPresenceImplementor owner) {
		this._presenceImp = owner;
	}
	
	/**
	 * On connector stop : terminate all WATCHER sessions
	 * @return the number of sessions that could not be terminated
	 */
	public int terminate() {
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, "terminate");
		}
		Set<String> sessions_set= _sessionManager.getOutboundSubscriptionSessionIDsForCommunity(_communityName);
		if(sessions_set==null){
			return 0;
		}
		int numErrors=0;
		for(String sessionID_key: sessions_set){
			GatewaySession gwSession=_sessionManager.getSession(sessionID_key);
			if(gwSession==null)
				numErrors+=1;
			else{
				SipSession sessionSIP = (SipSession) gwSession.getAttribute("SIP_SESSION" + _communityName);
				if(sessionSIP==null){
					numErrors+=1;						
					continue;
				}
				
				Boolean subscriptionFlag= (Boolean) sessionSIP.getApplicationSession().getAttribute("SIP_SUBSCRIPTION_FLAG");
				// A missing SIP_SUBSCRIPTION_FLAG would throw here. createSubscribeRequest always
				// sets it.
				if (!subscriptionFlag.booleanValue())
				{
					SipServletRequest request = 
						createUnSubcribeRequest(sessionSIP);
					// Each gateway session whose unsubscribe cannot be built or sent counts as one
					// error in the returned total.
					if((request == null)||(!SIPCommonUtils.sendMessage(request)))
						numErrors+=1;
				}
			}
		}
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.exiting(s_className, "terminate");
		}
		return numErrors;
	}

	
	
	/**
	 * After the gateway started we can initiate new Events that are send to us from Core
	 */
	public void coreIsReady()
	{
		this.setParent(_presenceImp.getOwnerConnector());
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST, s_className, "coreIsReady", "protocol type is "+_protocolType);
		}
	}
	
	/**
	 * Create request for un-subscribing from a SIP session.
	 * 
	 * @param sessionSIP SIP session to build request for
	 * @return SIP Servlet Request that if sent will cause unsubscription
	 *         of SIP session.
	 */
	private static SipServletRequest createUnSubcribeRequest(SipSession sessionSIP)
	{
		SipServletRequest request = null;
		String sipRequestMethod = "SUBSCRIBE";
		request = SIPCommonUtils.createRequest(sessionSIP, sipRequestMethod);
		if(request != null)
		{
			request.setExpires(0);
			request.setHeader("Accept", "application/pidf+xml");
			SIPCommonUtils.addPresenceEventHeader(request);
		}
		return request;
	}
	
	/**
	 * This method handle the notify sent from a remote server
	 */
	public void doNotify(SipServletRequest notifyRequest)
	{
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, "doNotify");
		}
		
		int errorStatusNumber = -1;
		boolean valueToSet=false;
		String errorReason = null;
		try
		{
			// Keepalive subscriptions share this entry point. When the keepalive thread reports a
			// reconnection, it has already dealt with the NOTIFY.
			if (SIPCommonUtils.isKeepalive(notifyRequest.getApplicationSession()) && _presenceImp._keepAlivethread!=null)
			{
				//a keepalive subscription that noticed a reconnection needs no further handling
				if(_presenceImp._keepAlivethread.noticeIfCommReconnected((SipURI) notifyRequest.getFrom().getURI(), notifyRequest))
					return;
			}
			//check if this is a fetch session
			if(isFetchApplicationSession(notifyRequest.getApplicationSession())){
				handleFetchNotify(notifyRequest);
				return;
			}
			
			SipSession session = notifyRequest.getSession();
			String sipSessionID = (String) session.getAttribute("SUBSCRIBE_GW_SESSION_ID");
			GatewaySession sessionGW = _sessionManager.getSession(sipSessionID);
			
			// In failover, the replicated session is merged before the unsubscribe and terminated
			// checks below, so they act on the merged state.
			failoverNotify(notifyRequest, session);
			
			
			// DUE_2_UNSUB is set by unsubscribe() after the unsubscribe is sent. Any NOTIFY after
			// that point only closes the session, and nothing is forwarded to core.
			if (notifyRequest.getSession().getAttribute(DUE_2_UNSUB)!=null){
				handleNotifyForUnsubscribe(sipSessionID, session, notifyRequest);
				return;							
			}
			
			
			// A missing gateway session also covers sessions that notifySIPclientAboutDiscnct
			// detached by removing SUBSCRIBE_GW_SESSION_ID.
			if(sipSessionID==null || sipSessionID.length()==0 || sessionGW==null)
			{
				s_logger.logp(Level.WARNING, s_className, "doNotify", "GW session does not exist, maybe it was already removed by previous unsubscribe.");
				
				try
				{
					//the Gateway session is gone, release the SIP application session
					session.getApplicationSession().invalidate();
				}
				catch (IllegalStateException e) 
				{
					s_logger.logp(Level.INFO, s_className, "doNotify", "IllegalStateException while we had notify with empty session ID");
				}
				
				return;
			}
			
			
			String subscriptionState = notifyRequest.getHeader("Subscription-State");
			// The match requires "terminated;" with a semicolon. A bare "terminated" header value
			// is handled as a normal NOTIFY.
			if (subscriptionState != null && (subscriptionState.indexOf("terminated;") != -1))
			{
				handleTerminatedNotifyReq(notifyRequest, sipSessionID, session);
				return;	
			}
			
			
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST, s_className, "doNotify", "handling a normal Notify request");
			}
			sendNotifyToCore(notifyRequest, sipSessionID, sessionGW);
			
			// The session manager is told about the NOTIFY only after core has received it.
			_sessionManager.notify(sipSessionID);
		}

		catch (IOException e) 
		{
			//no error response is sent for an I/O failure
			s_logger.logp(Level.SEVERE, s_className, "doNotify", "", e);
		}
		catch (IllegalStateException e) 
		{
			// An IllegalStateException, typically from an invalidated session, is answered with
			// 408 in the finally block. An IOException gets no response.
			valueToSet=true;
			errorStatusNumber = 408;
			errorReason = e.getLocalizedMessage();
			s_logger.logp(Level.SEVERE, s_className, "doNotify", e.getLocalizedMessage());
		} 
		finally 
		{
			if (valueToSet)
			{
				SipServletResponse errorResponse = 
					notifyRequest.createResponse(errorStatusNumber);
				errorResponse.addHeader("Reason", errorReason);
				SIPCommonUtils.sendMessage(errorResponse);
			}
			if(s_logger.isLoggable(Level.FINER))
			{
				s_logger.exiting(s_className, "doNotify");
			}
		}
	}	
	
	/**
	 * this method checks if this is a fetch session
	 * we stored an attribute when we have sent fetch request inside the application 
	 * session of the subscribe request
	 * @param applicationSession
	 * @return true if the session is for fetch and false if it is subscribe request
	 */
	private static boolean isFetchApplicationSession(SipApplicationSession applicationSession) {
		return (applicationSession.getAttribute(FETCH_SESSION)!=null);
	}
	/**
	 * this method set an attribute inside the application session that 
	 * will state that this is application session was created for fetch
	 * @param applicationSession
	 */
	private static void markFetchApplicationSession(SipApplicationSession applicationSession) {
		applicationSession.setAttribute(FETCH_SESSION, Boolean.TRUE);
		
	}
	
	/**
	 * this method handle notify that came in response to a fetch request
	 */
	private void handleFetchNotify(SipServletRequest notifyRequest) {
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, HANDLE_FETCH_NOTIFY_METHOD_NAME);
		}
		
		// The finally block invalidates the fetch application session on every path, including the
		// early returns and the extension veto. The one exception is an IllegalStateException,
		// which means the session is already gone.
		boolean invalidate = true;
		SipSession session=notifyRequest.getSession();
		
		try{
			
			String rtcGWsessionID=(String)session.getAttribute("SUBSCRIBE_GW_SESSION_ID");
			if(rtcGWsessionID==null){
				String reason="";
				s_logger.log(Level.WARNING, "handleFetchNotify could not find session attribute:SUBSCRIBE_GW_SESSION_ID");
				// The finally block invalidates again. A second invalidate throws
				// IllegalStateException, which is caught there.
				session.getApplicationSession().invalidate();
				return;
			}else if((String)session.getAttribute("SUBSCRIBE_GW_REQUEST_ID")==null){
				s_logger.log(Level.SEVERE, "unexpected condition: fetch with null RTC GW session id. aborted fetch.");
				session.getApplicationSession().invalidate();
				return;
			}
			int status=200;
			// getContent returns null only when decoding fails, and that case is reported with
			// status 400. An empty body gives "" and status 200.
			String errorMsg=getContent(notifyRequest);  
			if( errorMsg==null){
				status=400;
			}
			PresenceEventImpl event=(PresenceEventImpl)SIPCommonUtils.getEvent(notifyRequest);
			if(event==null){
				s_logger.log(Level.WARNING, HANDLE_FETCH_NOTIFY_METHOD_NAME+" could not find event");
				session.getApplicationSession().invalidate();
				return;
			}
			event.setEventStatus(SIPCommonUtils.getGwStatus(status), "");
			// When the extension vetoes, neither core nor the remote side gets an answer, but the
			// session is still invalidated by finally.
			if (!_presenceImp.sipNotifyFetchExtension(notifyRequest, event)){
				return;
			}
			_gwCore.onFetch(event);
			SIPCommonUtils.sendMessage(notifyRequest.createResponse(status));
		} catch (IllegalStateException e) {
			s_logger.log(Level.SEVERE, HANDLE_FETCH_NOTIFY_METHOD_NAME+" sip session was already expired: IllegalStateException" +e.getLocalizedMessage() );
			invalidate = false;
		}finally{
			//regardless of the outcome, the fetch is done
			if (invalidate){
				try{
					session.getApplicationSession().invalidate();
				} catch (IllegalStateException e) {
					s_logger.log(Level.SEVERE, HANDLE_FETCH_NOTIFY_METHOD_NAME+" sip session was already expired: IllegalStateException" +e.getLocalizedMessage() );
				}
			}
		}

		
	}
	
	
	/**
	 * This handles a notify when there was subscription-state=terminated
	 * @param notifyRequest
	 * @param rtcGWsessionID
	 * @param session
	 * @throws IOException
	 */
	private void handleTerminatedNotifyReq(SipServletRequest notifyRequest,
			String rtcGWsessionID, SipSession session) throws IOException
	{
		if(s_logger.isLoggable(Level.FINER))
		{
			s_logger.logp(Level.FINER, s_className, HANDLE_TERMINATED_NOTIFY_REQ_METHOD_NAME, "Session terminated - after unsubscribe");
		}
		// The 200 is sent before invalidation, because the response needs the session to still be
		// valid.
		try{
			SipServletResponse response = notifyRequest.createResponse(200);
			SIPCommonUtils.sendMessage(response);
			SipApplicationSession appSession=notifyRequest.getApplicationSession();
			appSession.invalidate();
		}
		catch (IllegalStateException e) 
		{
			if(s_logger.isLoggable(Level.FINE))
			{
				s_logger.logp(Level.FINE, s_className, HANDLE_TERMINATED_NOTIFY_REQ_METHOD_NAME, e.getLocalizedMessage());
			}
			// The finally block still runs after this return, so core gets the cancel even when
			// the session has already expired.
			return;
		} 
		finally
		{
			
			GatewaySession gatewaySession = _sessionManager.getSession(rtcGWsessionID);
			if (gatewaySession!= null)
			{
				// Event type 8 matches the cancel events built in handleSubscribeGot481Response
				// and handleErrorInSubsResp.
				cancelSubscribeDueToNotifyTerminated(notifyRequest,"",gatewaySession);				
				gatewaySession.removeAttribute("SIP_SESSION" + _communityName); 
			}
		}
	}
	
	/**
	 * this method is invoked when notify was received for subscription that 
	 * was unsubscribed
	 * @param sipSessionID
	 * @param session
	 * @param notifyRequest
	 */
	private void handleNotifyForUnsubscribe(String sipSessionID, SipSession session,SipServletRequest notifyRequest) {
		
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, "handleNotifyForUnsubscribe");
		}
		
		try{
			SipServletResponse notifyResponseOK=notifyRequest.createResponse(200);
			SIPCommonUtils.sendMessage(notifyResponseOK);
			String businessLogicSessionID=sipSessionID;
			GatewaySession sessionGW=_sessionManager.getSession(businessLogicSessionID);
			if (sessionGW!=null)
				sessionGW.removeAttribute("SIP_SESSION" + _communityName);
			session.removeAttribute("SUBSCRIBE_GW_SESSION_ID");
			session.getApplicationSession().invalidate();					
		}
		catch (IllegalStateException e) {
			s_logger.logp(Level.INFO, s_className, "handleNotifyTerminatedForUnsubscribe", "IllegalStateException");
		}
	}
	
	/**
	 * Cancel subscription after NOTIFY with term received
	 * @param notifyRequest
	 * @param desc
	 * @param sessionGW
	 */
	private void cancelSubscribeDueToNotifyTerminated(SipServletRequest notifyRequest, String desc, GatewaySession sessionGW) {
		PresenceEventImpl cancelSubscriptionEvent=new PresenceEventImpl(sessionGW.getSessionID(), sessionGW.createRequestID(),sessionGW.getOriginatorUserDetails(), sessionGW.getDestinationUserDetails(), desc);
		cancelSubscriptionEvent.setEventType(8);
		_gwCore.cancelSubscribe(cancelSubscriptionEvent);
	}
	/**
	 * This method gets the content of the notify even in case
	 * the content in binary value or in string
	 * @param request
	 * @return content of the notify message
	 */
	private String getContent(SipServletRequest request){
		
		// The result is "" for a request without a body and null when the body cannot be decoded.
		// Callers tell these apart: handleFetchNotify treats null as a 400.
		String xmlBodyAccordingEncoding = "";
		byte[] bodyBytes =null;
		
		try {
			bodyBytes = request.getRawContent();
			if (bodyBytes!= null)
			{
				String contentEncoding = request.getCharacterEncoding();
				
				// Without a declared charset the body is decoded as UTF-8.
				if(contentEncoding == null){
					contentEncoding = DEFAULT_CONTENT_ENCODING;
				
				}
				xmlBodyAccordingEncoding = new String(bodyBytes,contentEncoding);		
			}
			
		} catch (UnsupportedEncodingException e) {
			s_logger.log(Level.SEVERE, "UnsupportedEncodingException", e);
			xmlBodyAccordingEncoding = null;
		} catch (IOException e) {
			s_logger.log(Level.SEVERE, "IOException", e);
			xmlBodyAccordingEncoding = null;
		}
		return xmlBodyAccordingEncoding;
	}
	
	
	public void sipServiceIsReady(SipFactory sipFactory){
		this._sipFactory=sipFactory;
	}
	
	/**
	 * This method send the content of notify message to the core
	 * @param notifyRequest
	 * @param sipSessionID
	 * @param sessionGW
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private void sendNotifyToCore(SipServletRequest notifyRequest, String sipSessionID,GatewaySession sessionGW)
			throws IOException, UnsupportedEncodingException {
		
		String requestId = sessionGW.createRequestID();
		
		String xmlBodyAccordingEncoding =getContent(notifyRequest);

		
		PresenceEventImpl notifyEvent = new PresenceEventImpl(
				_presenceImp,
				3,
				sipSessionID, 
				requestId, 
				sessionGW.getDestinationUserDetails(),
				sessionGW.getOriginatorUserDetails(), 
				xmlBodyAccordingEncoding);
		
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST, s_className, "sendNotifyToCore", "the event is: "+notifyEvent);
		}
		
		// The NOTIFY is archived under a new request id, so onNotify can answer it after core
		// responds.
		SIPCommonUtils.addRequestToArchive(sessionGW,requestId, notifyRequest);
		
		if(_presenceImp.sipNotifyExtension(notifyRequest, notifyEvent))
		{
			
			if(SIPStatCollector.isEnabled)
			{
				SIPStatCollector statCollctor = SIPStatCollector.GetInstance();
				statCollctor.processNotify2Core(notifyRequest);
			}
			
			_gwCore.notify(notifyEvent);
		}
		else
		{
			// A NOTIFY rejected by the extension is answered with 488. Core still receives a
			// "closed" presence document for the originator, so its view does not keep a stale
			// status.
			SipServletResponse errorResponse = 
				notifyRequest.createResponse(488);
			errorResponse.addHeader("Reason", "The notification was not processed by the designated server, might be a corrupted presence document");
			SIPCommonUtils.sendMessage(errorResponse);
			
			
			String corruptPresenceDocument=PresenceDocSAXParser.createPresenceDocument(sessionGW.getOriginatorUserDetails().getUserId(), "closed", false, false, "");
			notifyEvent.setUserStatus(corruptPresenceDocument);
			_gwCore.notify(notifyEvent);
		}
	}
	/**
	 * this method is invoked when subscribe request got error 481
	 * @param response
	 * @param orignalRequest
	 */

	private void handleSubscribeGot481Response(SipServletResponse response, SipServletRequest orignalRequest) 
	{
		SipSession session=response.getSession();
		String sipSessionID = (String) session.getAttribute("SUBSCRIBE_GW_SESSION_ID");
		// The session's gateway link is dropped first, so any NOTIFY arriving on it afterwards is
		// treated as orphaned.
		session.removeAttribute("SUBSCRIBE_GW_SESSION_ID");
		GatewaySession sessionGW = _sessionManager.getSession(sipSessionID);
		if(sessionGW!=null){
			sessionGW.removeAttribute("SIP_SESSION" + _communityName);
		}
		
		//the original core event, if it is stored on the request
		SubscriptionEventImpl coreOrigEvent=(SubscriptionEventImpl)SIPCommonUtils.getEvent(orignalRequest);
		
		// An event on the request means this was the first SUBSCRIBE, which core is still waiting
		// on. It gets status 7. Without an event, the subscription already existed and is
		// cancelled instead.
		if(coreOrigEvent!=null){
			coreOrigEvent.setEventStatus(7, "session is not recognized by other server");
			_gwCore.onSubscribe(coreOrigEvent);
			session.getApplicationSession().invalidate();
			return;
		}else{
			//cancel the subscription on the gateway
			UserImpl destinationUser = null;
			UserImpl originatorUser=null;
			SipApplicationSession applicationSession=session.getApplicationSession();
			if(sessionGW!=null){
				
				destinationUser = sessionGW.getDestinationUserDetails();
				originatorUser= sessionGW.getOriginatorUserDetails();
				//the community name of the session is passed on with the cancel event
				String communityName=SIPCommonUtils.getCommunityNameFromSession(applicationSession);
				PresenceEventImpl subscriptionCancelEvent=new PresenceEventImpl(
						_presenceImp, 8, sipSessionID, 
						sessionGW.createRequestID(), 
						originatorUser, destinationUser);
				subscriptionCancelEvent.setDestinationCommunityName(communityName);
				_gwCore.cancelSubscribe(subscriptionCancelEvent);	
				
				_sessionManager.unsubscribe(sipSessionID);
			}
			
			session.getApplicationSession().invalidate();
		}
	
	}

	private void notifySIPclientAboutDiscnct(List destSessions) {
		
		SipServletRequest request;
		GatewaySession sessionGW;
		if (destSessions!=null){
			for (int i=0; i<destSessions.size(); i++){
				SipSession maintainedSIPSession;
				String rtcGWsessionID=(String)destSessions.get(i);
				sessionGW = _sessionManager.getSession(rtcGWsessionID);
				// This assumes every listed id still has a gateway session.
				maintainedSIPSession=(SipSession)sessionGW.getAttribute("SIP_SESSION" + _communityName);
				sessionGW.removeAttribute("SIP_SESSION" + _communityName); 
				if(maintainedSIPSession!=null){
					// Detaching the SIP session before sending the unsubscribe makes the remote's
					// final NOTIFY take the orphan path in doNotify.
					maintainedSIPSession.removeAttribute("SUBSCRIBE_GW_SESSION_ID");
					request = createUnSubcribeRequest(maintainedSIPSession);
					if(request!=null){
						SIPCommonUtils.sendMessage(request);
					}
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * 
	 * @param response is the original business response message
	 * @param orignalRequest is the original business request that was received by the remote  
	 * @param sipSessionID is the sip session id
	 * @param isReSubscribe true if a re-subscribe was responded with error and false otherwise 
	 * @param statusCode if response and not timeout than status code
	 */
	protected void handleErrorInSubsResp(SipServletResponse response,SipServletRequest orignalRequest, String sipSessionID, boolean isReSubscribe, int statusCode) {
		SipSession session = response.getSession();		
			
			s_logger.log(Level.WARNING, "RTCGW->NSIP subscribe failed. {0}->{1} sip code: {2} seq: {3}", 
					new Object[]{orignalRequest.getFrom().getURI(),
					orignalRequest.getTo().getURI(),
					statusCode, orignalRequest.getHeader("CSeq")});
			
			
			// A failed re-subscribe cancels an established subscription in core. A failed first
			// SUBSCRIBE instead completes core's pending subscribe through
			// errorInRegularSubscribe.
			if((isReSubscribe)){
				GatewaySession sessionGW = _sessionManager.getSession(sipSessionID);
				if(null!=sessionGW){
					PresenceEventImpl cancelEvent=new PresenceEventImpl(_presenceImp, 8, sipSessionID, sessionGW.createRequestID(),sessionGW.getDestinationUserDetails(), sessionGW.getOriginatorUserDetails(),"");
					_gwCore.cancelSubscribe(cancelEvent);
				}
			}else{
				errorInRegularSubscribe(response, orignalRequest, statusCode);
			}
			if(session!=null){
				session.removeAttribute("SUBSCRIBE_GW_SESSION_ID");
			}
			GatewaySession sessionGW = _sessionManager.getSession(sipSessionID);
			if(null!=sessionGW)
					sessionGW.removeAttribute("SIP_SESSION" + _communityName);
			SipApplicationSession ss=orignalRequest.getApplicationSession();
			if(ss!=null) 
				ss.invalidate();		
	}
	

	/**
	 * This is an helper class for error in a regular subscribe
	 * @param response
	 * @param orignalRequest
	 * @param statusCode 
	 */
	private void errorInRegularSubscribe(SipServletResponse response, SipServletRequest orignalRequest, int statusCode) 
	{
		
		
		// The status defaults to 1. A 404 with a To tag reaches a real endpoint and is reported as
		// 4. A 404 without a To tag keeps 1.
		int status= 1;
		if(statusCode == 404)
		{
			if(SIPCommonUtils.toTagIsPresent(response))//404 with a To tag is reported as offline
				status = 4;
			
		}	
		// The request must carry the core event, because it is dereferenced unconditionally.
		SubscriptionEventImpl coreOrigEvent=(SubscriptionEventImpl) SIPCommonUtils.getEvent(orignalRequest);			
		coreOrigEvent.setStatus(status,"sending SUBSCRIBE failed");
		_gwCore.onSubscribe(coreOrigEvent);
	}
	
	/**
	 *
	 * @param originatorEmail - from orginator to destination
	 * @param toEmail
	 * @param RTCGWsessionID - RTC GW session
	 * @param RTCGWrequestID - RTC GW request
	 * @param communityName
	 * @param sipApplicationSession
	 * @param subscriptionExpires
	 * @return
	 */
	protected SipServletRequest createSubscribeRequest(
			SipURI originatorEmail, SipURI toEmail,
			String RTCGWsessionID, String RTCGWrequestID, String communityName,
			SipApplicationSession sipApplicationSession,int subscriptionExpires)
	{
		if(s_logger.isLoggable(Level.FINER)){
			Object[] params={toEmail,originatorEmail,RTCGWsessionID,RTCGWrequestID,sipApplicationSession,subscriptionExpires};
			s_logger.entering(s_className, "createSubscribeRequest",params);
		}	
		SipURI fromSipURI = originatorEmail;

		SipURI requestURI = _ownerConnector.getRequestURI(communityName);
		SipURI extensionAwareReqURI = _ownerConnector.uriForRequestExtension(requestURI, toEmail);

		ConfigurationManager confManager = ConfigurationManager.getInstance();
		Community community = confManager.getCommunity(communityName);
		RTCServer rtcserver = (RTCServer)community.getConnection();
		//the clearing house flag for the request attributes
		boolean isClearingHouse = community.isClearingHouse();
		//the connection type for the request attributes
		ConnectionType connectionType = rtcserver.getConnectionType();
		boolean isSecuredSip = SIPCommonUtils.isSecured(rtcserver.getTransport());
		boolean securedExtension = _ownerConnector.securedExtension(isSecuredSip);
		// Both URIs get the same secure flag, derived from the community's transport and the
		// connector's extension setting.
		toEmail.setSecure(securedExtension);
		fromSipURI.setSecure(securedExtension);

		
		SipServletRequest request = _sipFactory.createRequest(sipApplicationSession, "SUBSCRIBE", fromSipURI, toEmail);
		
		SIPCommonUtils.setConnectionReqAttributes(extensionAwareReqURI, isClearingHouse, connectionType, request);
		
		request.setHeader("Accept", _presenceImp.acceptHeaderContent());
		

		request.setExpires(subscriptionExpires);
		
				
		// Each SUBSCRIBE gets its own SIP session. Its SUBSCRIBE_GW_SESSION_ID is how NOTIFYs and
		// responses find the gateway session again.
		SipSession sipSession = request.getSession(true);//The session is new
		sipSession.setAttribute("SUBSCRIBE_GW_SESSION_ID", RTCGWsessionID);
		
		
		//check if this is a fetch session
		if(isFetchApplicationSession(sipApplicationSession)){
			if(subscriptionExpires!=0){
				s_logger.log(Level.WARNING,"unexpected condition: fetch + exp!=0");
			}
			sipSession.setAttribute("SUBSCRIBE_GW_REQUEST_ID", RTCGWrequestID);
		}else{
			request.setAttribute("SUBSCRIBE_GW_REQUEST_ID", RTCGWrequestID);
			//the SIP session is kept on the gateway session only for non fetch
			GatewaySession gwSession=_sessionManager.getSession(RTCGWsessionID);
			// The gateway session must already exist for a non-fetch subscribe, because it is
			// dereferenced here.
			gwSession.setAttribute("SIP_SESSION" + _communityName, sipSession);
		}
		
		// terminate() sends an unsubscribe only for sessions whose flag is FALSE. Every SUBSCRIBE
		// created here sets it to FALSE.
		sipApplicationSession.setAttribute("SIP_SUBSCRIPTION_FLAG", Boolean.FALSE);
		
		return request;
	}	
	
	/**
	 * this method checks if we should invalidate the session according to 
	 * the given condition
	 * @param response
	 * @param invalidate
	 */
	private void invalidateSessionIfConditionApplies(SipServletResponse response, boolean invalidate)
	{
		if (invalidate){
			SipSession sipSssn=response.getSession();
			String businessLogicSessionID=(String)sipSssn.getAttribute("SUBSCRIBE_GW_SESSION_ID");
			GatewaySession sessionGW=null;
		
			sessionGW = _sessionManager.getSession(businessLogicSessionID);
			if (sessionGW!=null)
				sessionGW.removeAttribute("SIP_SESSION" + _communityName); 
			response.getApplicationSession().invalidate();
		}
	}

	
	private void handleResponseToUnSubs(SipServletResponse response,
			int statusCode) {
		String rtcGWsessionID=null;
		String rtcGWrequestID=null;
		boolean invalidateSession=false;
		String reasonPhrase=null;
		SipServletRequest unsubscribeRequest=response.getRequest();
		Object sessionReplicated=null;
		GatewaySession sessionGW=null;
		try {
			if(s_logger.isLoggable(Level.FINER)){
				s_logger.entering(s_className, HANDLE_RESPONSE_TO_UN_SUBS_METHOD_NAME);
			}

			// SESSION_REPLICATED is set by handleOutSessionReplicatedAfterFailover. Those
			// responses belong to no core unsubscribe, so the ids stay null and the else branch of
			// the finally block handles them.
			sessionReplicated=response.getApplicationSession().getAttribute(SESSION_REPLICATED);
			
						
			//the unsubscribe was sent for a session replicated after failover
			if(sessionReplicated != null)  
			{
				if(s_logger.isLoggable(Level.FINEST))
				{
					s_logger.logp(Level.FINEST, s_className, HANDLE_RESPONSE_TO_UN_SUBS_METHOD_NAME, "This is"
							+ " a response " +
									"to unsubscribe that was sent due to failover replication");
				}
				
			}else{
				//this is a regular response for unsubscribe including error codes
				invalidateSession=(statusCode >=300);
				
				if(s_logger.isLoggable(Level.FINEST))
				{
					s_logger.logp(Level.FINEST, s_className, HANDLE_RESPONSE_TO_UN_SUBS_METHOD_NAME, "Sending onUnsubscribe");
				}
				rtcGWsessionID=(String) unsubscribeRequest.getAttribute("SUBSCRIBE_GW_SESSION_ID");
				rtcGWrequestID=(String) unsubscribeRequest.getAttribute("SUBSCRIBE_GW_REQUEST_ID");
				//keep the application session for five more minutes
				response.getSession().getApplicationSession().setExpires(FIVE_MINUTE);
			}
			
		} catch (IllegalStateException e) {
			if(s_logger.isLoggable(Level.FINER)){
				s_logger.log(Level.FINER, HANDLE_RESPONSE_TO_UN_SUBS_METHOD_NAME+" aborted due to:"+e.getLocalizedMessage() );
			}
			invalidateSessionIfConditionApplies(response, invalidateSession);
		}finally{
			
		
			try {
				SubscriptionEventImpl coreOrigEvent=null;
				// Both ids come from the unsubscribe request attributes that unsubscribe() sets.
				// Without them, nothing is reported to core.
				if(rtcGWsessionID!=null && rtcGWrequestID!=null){					
					sessionGW = _sessionManager.getSession(rtcGWsessionID);
					_sessionManager.onUnsubscribe(rtcGWsessionID, _communityName);
					int statusToWrite=SIPCommonUtils.getGwStatus(response);
					coreOrigEvent=(SubscriptionEventImpl)SIPCommonUtils.getEvent(unsubscribeRequest);
					coreOrigEvent.setStatus(statusToWrite,reasonPhrase);

					_gwCore.onUnsubscribe(coreOrigEvent);			
					_sessionManager.removeSession(sessionGW);
					invalidateSessionIfConditionApplies(response, invalidateSession);
				}else{
					logErrorOnResponseToUnsbscribe(rtcGWsessionID);
					// A session marked DUE_2_UNSUB is invalidated even on success when the ids are
					// missing, because no core event waits on it.
					boolean workaroundApplies= response.getSession().getAttribute(DUE_2_UNSUB)!=null;
					invalidateSessionIfConditionApplies(response, (workaroundApplies || invalidateSession));
				}
			
			} catch (IllegalStateException e) {
				if(s_logger.isLoggable(Level.FINER)){
					s_logger.log(Level.FINER, HANDLE_RESPONSE_TO_UN_SUBS_METHOD_NAME+" aborted due to:"+e.getLocalizedMessage() );
				}
			}
		}
	}	
	
	private void logErrorOnResponseToUnsbscribe(String rtcGWsessionID) {
		if(s_logger.isLoggable(Level.FINER)){
			if(rtcGWsessionID==null)
				s_logger.log(Level.FINER, HANDLE_RESPONSE_TO_UN_SUBS_METHOD_NAME+" aborted due to null RTCGWsessionID. " );
			else
				s_logger.log(Level.FINER, HANDLE_RESPONSE_TO_UN_SUBS_METHOD_NAME+" aborted due to null RTCGWreqID. " );
		}
	}

	/**
	 * This method will remove a SIP session due to unsubscribe request
	 * from core
	 */
	
	public void unsubscribe(SubscriptionEventImpl subscriptionUnsubscribeEvent){
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, "unsubscribe");
		}
		GatewaySession sessionGW;
		String RTCGWsessionID=subscriptionUnsubscribeEvent.getSessionID();
		
		// If the SIP service is not ready, the unsubscribe is completed locally with status 1 and
		// nothing is sent.
		if(!this.isSipServiceReady()){
			 subscriptionUnsubscribeEvent.setStatus(1);
			 _sessionManager.onUnsubscribe(RTCGWsessionID, _communityName);
			 _gwCore.onUnsubscribe(subscriptionUnsubscribeEvent);
			 return;
		}	
		
		sessionGW = _sessionManager.getSession(RTCGWsessionID);
		// The gateway session must exist. Only SIP_SESSION is allowed to be absent, and that case
		// is answered with status 7.
		SipSession sipSession = (SipSession)sessionGW.getAttribute("SIP_SESSION" + _communityName);
		if(sipSession==null){
			s_logger.logp(Level.SEVERE, s_className, SEND_UNSUBSCRIBE_METHOD_NAME, "err.NativeSipPresenceImplementor.s7");
			subscriptionUnsubscribeEvent.setStatus(7);
			_gwCore.onUnsubscribe(subscriptionUnsubscribeEvent);
			
			_sessionManager.onUnsubscribe(RTCGWsessionID, _communityName);
			
			return;
		}
		SipServletRequest request = createUnSubcribeRequest(sipSession);
		// The event is attached to the request before sending, because handleResponseToUnSubs
		// reads it back.
		boolean sendRequest=_presenceImp.coreUnsubscribeExtension(subscriptionUnsubscribeEvent,request);
		SIPCommonUtils.setEvent(request, subscriptionUnsubscribeEvent);
		

		boolean sentSuccessfully=true;

		
		if(sendRequest){
			try{
				if(s_logger.isLoggable(Level.FINEST)){
					s_logger.logp(Level.FINEST, s_className, SEND_UNSUBSCRIBE_METHOD_NAME,"sending the request");
				}
				if(request==null){
					sentSuccessfully=false;
				}else{
					request.setAttribute("SUBSCRIBE_GW_SESSION_ID", RTCGWsessionID);
					request.setAttribute("SUBSCRIBE_GW_REQUEST_ID", subscriptionUnsubscribeEvent.getRequestID());
					sentSuccessfully=SIPCommonUtils.sendMessage(request);
					// The flag is set after sending. From then on, NOTIFYs on this session take
					// handleNotifyForUnsubscribe, and expiry no longer re-subscribes.
					sipSession.setAttribute(DUE_2_UNSUB, Boolean.TRUE);					
				}
			}catch (IllegalStateException e) {				
				s_logger.logp(Level.SEVERE, s_className, SEND_UNSUBSCRIBE_METHOD_NAME, "IllegalStateException");
				sentSuccessfully=false;
			}finally{
				// Core is answered here only on failure. On success, the answer comes from
				// handleResponseToUnSubs.
				int statusOnError = sentSuccessfully ? 0 : 1;

				if (!sentSuccessfully){
					subscriptionUnsubscribeEvent.setStatus(statusOnError);
					_gwCore.onUnsubscribe(subscriptionUnsubscribeEvent);
					_sessionManager.onUnsubscribe(RTCGWsessionID, _communityName);

				}
			}
		}
	
	}	
	

		
	/**
	 * Received subscribe request from core
	 */
	public void subscribe(SubscriptionEventImpl SubscriptionEvent){

		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, "subscribe");
		}
		SipSession sipSession;
		SipServletRequest request;
		String RTCGWsessionID=SubscriptionEvent.getSessionID();
		boolean handledByFailover=false;
		if(!this.isSipServiceReady()){
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST, s_className, "subscribe", "The sip factory is not available");
			}
			SubscriptionEvent.setEventStatus(1, "sip service is not ready");
			_gwCore.onSubscribe(SubscriptionEvent);
			return;
		}
		//check first which state the failover manager is in.
		//no need to make a lock if we are in NO_FAILOVER
		if(_failoverManager.getState()==BaseFailover.FailureState.FAILOVER){
			try{
				_failoverManager.lock();
				if(_failoverManager.getState()==BaseFailover.FailureState.FAILOVER){
					handledByFailover=true;
					
					if(s_logger.isLoggable(Level.FINEST)){
						s_logger.logp(Level.FINEST, s_className, "subscribe", "Received subscribe from core when failover");
					}
					
					_failoverManager.subscribeWhenFailover(SubscriptionEvent);
				}
			}finally{
				_failoverManager.unlock();
			}
		}
		
		if(!handledByFailover){
			
			GatewaySession gwSession=_sessionManager.getSession(RTCGWsessionID);
			if (gwSession==null){
				s_logger.logp(Level.SEVERE, s_className, "subscribe", "new subscription without any related Gateway session. Getting out...");
				SubscriptionEvent.setStatus(7);
				_gwCore.onSubscribe(SubscriptionEvent);
				return;
			}
			//Removes the obsolete one
			sipSession = (SipSession) gwSession.removeAttribute("SIP_SESSION" + _communityName);
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST, s_className, "subscribe", "resubscribe flag: "+sipSession);
			}
			if (sipSession!=null)
			{
				request = SIPCommonUtils.createRequest(sipSession, "SUBSCRIBE");
				
				request.setExpires(0);
				
				// The response to this Expires 0 SUBSCRIBE is dropped in doResponseToSubscribe.
				request.setAttribute(IGNORE_THIS_REQUEST, Boolean.TRUE);
				SIPCommonUtils.sendMessage(request);
				// The application session is invalidated right after sending, without waiting for
				// the response.
				sipSession.getApplicationSession().invalidate();
			}

			boolean create=processNewSubsFromCore(SubscriptionEvent);
			if(!create){
				//sending the request failed
				SubscriptionEvent.setEventStatus(1, "sending SUBSCRIBE failed");
				_gwCore.onSubscribe(SubscriptionEvent);
			}
		}
	}


	/**
	 * This method check if we have to reschedule the notify due to failure state
	 * @param notifyRequest
	 */
	private void failoverNotify(SipServletRequest notifyRequest,SipSession session) {
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, "failoverNotify");
		}
		
		if(_failoverManager.getState()==BaseFailover.FailureState.FAILOVER){
			String specialKey=(String)notifyRequest.getApplicationSession().getAttribute(SPECIAL_KEY);
			
			boolean notFound = true;
			
			notFound = !_failoverManager.mergeForNotify(specialKey);
			
		
			
			if ((notFound) && (s_logger.isLoggable(Level.FINEST)))
			{
				s_logger.logp(Level.FINEST, s_className, "sessionExpired", "There no no match in the failover " +
						"tables for that event. Try to find out if a merge was already done between an old " +
						"and a new sessions");
			}
		}
	}
	/**
	 * *This is an helper method that accepts NEW Subscription event from core. This can also be used in failover state...
	 * @param orignalEvent - Business logic related event
	 * @return false if sending the SUBSCRIBE request failed, true otherwise
	 */
	private boolean processNewSubsFromCore(SubscriptionEventImpl orignalEvent){
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.entering(s_className, "processNewSubsFromCore",orignalEvent);
		}

		String rtcGWsessionID=null;
		String rtcGWrequestID=null;
		String communityName = "";
		
		// The event is dereferenced right after this check, so a null event still fails at
		// getRequestID.
		if(orignalEvent !=null)
		{
			communityName=orignalEvent.getDestinationCommunityName();
		}
		rtcGWrequestID=orignalEvent.getRequestID();
		
		//will be used on terminate and failover 
		SipApplicationSession applicationSession = _sipFactory.createApplicationSession();
		
		// The failover key lets a replicated copy of this session be matched to a new one on
		// another node (see handleOutSessionReplicated and failoverNotify).
		applicationSession.setAttribute(SPECIAL_KEY, BaseFailover.generateKey(orignalEvent));
		SIPCommonUtils.setCommunityNameInSession(applicationSession, communityName);
		 
		// The configured expiration is in minutes. The SUBSCRIBE carries it in seconds, while the
		// application session gets a shorter random lifetime. Example: 60 gives Expires 3600, and
		// the session ends after 45 to 59 minutes. handleOutSessionExpired then re-subscribes
		// before the remote side drops the subscription.
		int theExpirationTime=_presenceImp.getExpirationTime();
		int subscriptionExpires = theExpirationTime*60; //change from minutes to seconds
		int minutesOfExpiration=applicationSession.setExpires(getRandomExpiryTime(theExpirationTime));
		// EXPIRATION_TIME is an absolute deadline in milliseconds. EXPIRE_TIME keeps the
		// configured minutes, which handleOutSessionExpired reads back when it extends and
		// re-subscribes.
		applicationSession.setAttribute("EXPIRATION_TIME", new Long(System.currentTimeMillis()+theExpirationTime*60*1000));
		applicationSession.setAttribute("EXPIRE_TIME", theExpirationTime);
		if(s_logger.isLoggable(Level.FINER))
		{
			s_logger.log(Level.FINER, "subscribe:SIP application session extended to:"+minutesOfExpiration+" min.");
		}
		
		String originatorUser=orignalEvent.getOriginatorUser();
		String destinationUser = orignalEvent.getDestinationUser();
		rtcGWsessionID=orignalEvent.getSessionID();
		SipServletRequest request = 
			createSubscribeRequest(originatorUser, destinationUser,
					rtcGWsessionID, rtcGWrequestID, communityName, applicationSession,
					subscriptionExpires);
		boolean sendRequest=true;
		SIPCommonUtils.addPresenceEventHeader(request);
		request.setAttribute("SUBSCRIBE_GW_REQUEST_ID", rtcGWrequestID);
		
		// When the extension vetoes sending, the method still returns true, so the caller reports
		// no failure to core.
		sendRequest=_presenceImp.coreSubscribeExtension(orignalEvent, request);
		if(sendRequest){
		
			SIPCommonUtils.setEvent(request, orignalEvent);
			boolean messageSendSuccess=SIPCommonUtils.sendMessage(request);
			if (!messageSendSuccess)
			{
				// A failed send leaves nothing to keep alive. The application session is released
				// here and the caller reports status 1 to core.
				applicationSession.invalidate();
				return false;
			}
			if(SIPStatCollector.isEnabled)
			{
				SIPStatCollector.GetInstance().processSubsfromCore(request);
			}
		}
		return true;
	}
	
	/**
	 * Picks the SIP application session lifetime in minutes, drawn from [75% of max, max - 1].
	 * Example: max 60 gives a lower bound of 45, a range of 15, and results 45 to 59.
	 * Random.nextInt needs a positive range, so maxInSession must be at least 1; for max 1 the
	 * result is 0.
	 */
	private static int getRandomExpiryTime(int maxInSession){
		int max=maxInSession;
		int minLimit=(int)(max*PresenceSesssionsInitiatedByCore.s_ratioForSessionExpirationDistribution);
		int randomVal=minLimit;
		int range=max-minLimit;
		randomVal +=s_random.nextInt(range);
		// The clamp keeps the result strictly below max, so the application session always expires
		// before the SIP subscription does.
		randomVal=randomVal>=max?max-1:randomVal;
		return randomVal;
	}
	
	public SipServletRequest createSubscribeRequest(
			String originatorEmail, String destinationEmail,
			String RTCGWsessionID, String RTCGWrequestID, String communityName,
			SipApplicationSession sipApplicationSession,int subscriptionExpires)
	{
		if(s_logger.isLoggable(Level.FINER)){
			Object[] params={destinationEmail,originatorEmail,RTCGWsessionID,RTCGWrequestID,sipApplicationSession,subscriptionExpires};
			s_logger.entering(s_className, "createSubscribeRequest",params);
		}	
		SipURI toEmail= SIPCommonUtils.createURIFromEmail(_sipFactory, destinationEmail);
		return createSubscribeRequest(SIPCommonUtils.createURIFromEmail(_sipFactory, originatorEmail), toEmail, RTCGWsessionID, RTCGWrequestID, 
				communityName, sipApplicationSession, subscriptionExpires);
	}

	
	private void handleResponseToSubscribeMethod(SipServletResponse response, int statusCode, SipServletRequest subscibeRequest){
		int subExpiresTimeSeconds = subscibeRequest.getExpires();
		
		// Expires 0 is shared by fetch and unsubscribe. The fetch marker on the application
		// session is the only thing that tells them apart.
		if(subExpiresTimeSeconds == 0)
		{// unsubscribe - 0 sec. 
			
			if (isFetchApplicationSession(subscibeRequest.getApplicationSession()))
				handleResponseToFetchSubscribe(response, statusCode);
			else
				handleResponseToUnSubs(response, statusCode);
			
		}
		else
			handleResponseToSubscribe(response, statusCode,subExpiresTimeSeconds);
	}
	
	/**
	 * This method handle response to subscribe that arrived from remote
	 * @param response
	 */
	private void handleResponseToSubscribe(SipServletResponse response, int statusCode, int subExpTimeSeconds)
	{
		
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, "handleResponseToSubscribe");
		}
		
		SipServletRequest subscribeRequest=response.getRequest();
		
		if(SIPCommonUtils.isKeepalive(response.getApplicationSession())){
			if(s_logger.isLoggable(Level.FINEST))
			{
				s_logger.logp(Level.FINEST, s_className, HANDLE_RESPONSE_TO_SUBSCRIBE_METHOD_NAME, "about to enter KeepAlive");
			}
			_presenceImp._keepAlivethread.handleComConnections(response, statusCode);
		}
		else
		{
			SipSession session = response.getSession();
			String sipSessionID = (String) session.getAttribute("SUBSCRIBE_GW_SESSION_ID");
			
			// A re-subscribe is marked on the SIP session by preparingResubscribeRequest. Core
			// already has an answer for that subscription, so only the first SUBSCRIBE reports
			// onSubscribe.
			boolean isReSubscribe=(session.getAttribute("EXISTING_SUBSCRIBTION_ATTR")!=null);
			
			// Errors go through _presenceImp, not this class directly. On a re-subscribe the error
			// handling cancels the subscription in core.
			if (statusCode >=300)
				_presenceImp.handleErrorInSubsResp(response,subscribeRequest, sipSessionID, isReSubscribe, statusCode);
			else{
				
				changeExpTimeAccord2Resp(response, subExpTimeSeconds);
				
				if(!isReSubscribe){
					String requestId=(String) response.getRequest().getAttribute("SUBSCRIBE_GW_REQUEST_ID");
					if(requestId==null){
						s_logger.logp(Level.SEVERE, s_className, HANDLE_RESPONSE_TO_SUBSCRIBE_METHOD_NAME, "err.NativeSipPresenceImplementor.s3");
					}
					SubscriptionEventImpl coreSubsEvent=(SubscriptionEventImpl)SIPCommonUtils.getEvent(subscribeRequest);
					coreSubsEvent.setStatus(SIPCommonUtils.getGwStatus(response),response.getReasonPhrase());
					if(_presenceImp.sipSubscribeResponseExtension(response,coreSubsEvent)){
						_gwCore.onSubscribe(coreSubsEvent);
					}
				}
			}
		}
	}
	
	/**
	 * This method handle response to fetch subscribe request
	 * @param response 
	 */
	private void handleResponseToFetchSubscribe(SipServletResponse response, int statusCode)
	{
		SipServletRequest subscribeRequest=response.getRequest();

		// A successful fetch SUBSCRIBE needs no action here. The result is delivered by the NOTIFY
		// that follows, in handleFetchNotify.
		if(statusCode < 300) 
			return;
		
		//this is a case to handle an error in response to fetch-subscribe
		boolean error=false;
		// For fetch, the request id is stored on the SIP session rather than on the request (see
		// createSubscribeRequest).
		if((String)response.getSession().getAttribute("SUBSCRIBE_GW_REQUEST_ID")==null){
			s_logger.logp(Level.SEVERE, s_className, HANDLE_RESPONSE_TO_FETCH_SUBSCRIBE_METHOD_NAME, "err.NativeSipPresenceImplementor.s4");
			error=true;
		}else{
			PresenceEventImpl coreSubsEvent=(PresenceEventImpl)SIPCommonUtils.getEvent(subscribeRequest);
			if(coreSubsEvent==null){
				error=true;
			}else{
				coreSubsEvent.setEventStatus(SIPCommonUtils.getGwStatus(response), response.getReasonPhrase());
				if (_presenceImp.sipFetchResponseExtension(response ,coreSubsEvent)){
				_gwCore.onFetch(coreSubsEvent);
				}
			}
		}
		// The application session is invalidated only on this error path. In the onFetch case it
		// stays alive for the NOTIFY that will close it.
		if(error){
			try{
				subscribeRequest.getApplicationSession().invalidate();
			}catch(IllegalStateException e){
				if(s_logger.isLoggable(Level.FINEST)){
					s_logger.logp(Level.FINEST, s_className, HANDLE_RESPONSE_TO_FETCH_SUBSCRIBE_METHOD_NAME, "fail to invalidate session, nothing to do");
				}
			}
		}
	}
	
	/**
	 * This method change the expiration time of the session
	 * in case that were received a OK response almost in all cases the
	 * expiration time will be the same as the one that sent in the subscribe request
	 * @param response
	 * @param subscriptionExpireTimeSeconds the time that was sent in the subscribe request
	 */
	private void changeExpTimeAccord2Resp(SipServletResponse response, int subscriptionExpireTimeSeconds) {
		// Example: a request with 3600 and a response with 1800 gives 1800 / 60 - 1 = 29 minutes.
		// A granted period under 120 seconds gives 0 or less, and the session lifetime is left
		// unchanged.
		int subExpiresTimeSeconds;
		subExpiresTimeSeconds = response.getExpires(); 
		if(subExpiresTimeSeconds == subscriptionExpireTimeSeconds) //the subscription time is equal to time in response
			return;

		else //there is a difference between the subscription time that was destined and the acceptance time by the servlet
		{
			//the application session expiration is set in minutes, one minute before the subscription ends
			int expireTimeMinutes=(subExpiresTimeSeconds/60)-1;
	
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST, s_className, "changeExpTimeAccord2Resp", "subExpiresTimeSeconds = response.getExpires() = {0} expireTimeMinutes= {1}",
						new Object[] {subExpiresTimeSeconds,expireTimeMinutes });
			}
			
			if(expireTimeMinutes>0){ //positive value of minutes
				int expiration=response.getApplicationSession().setExpires(expireTimeMinutes);
				if(s_logger.isLoggable(Level.FINER))
				{
					s_logger.log(Level.FINER,"handleResponseToSubscribe: SIP application session extended to:"+expiration+" min.");
				}
			}
		}
	}
	
	/**
	 * This method extract the desire Min-Expires time from the response
	 * Then we reSubscribe with this new desire expiration time  
	 * @param orignalResponse orignal response that is received from RCS
	 * @param subscribeRequest the original subscribe request that was sent from the servlet
	 */
	private void handleIntervalTooBriefResponse(SipServletResponse orignalResponse, SipServletRequest subscribeRequest) 
	{
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, "handleIntervalTooBriefResponse");
		}
				
		SipSession session=orignalResponse.getSession();
		String RTCGWsessionID=(String)session.getAttribute("SUBSCRIBE_GW_SESSION_ID");
		SipApplicationSession sipApplicationSession = orignalResponse.getApplicationSession();

		// Min-Expires is rounded up to whole minutes, because setExpirationTime and the
		// application session work in minutes. Examples: 90 s gives 2, 120 s gives 2, 30 s gives
		// 1, and 0 gives the fallback of 60. The header must be present and numeric, otherwise
		// Integer.valueOf throws.
		int minExpiresSec=Integer.valueOf(orignalResponse.getHeader("Min-Expires"));
	
		int minExpiresCeiling;
		int minuts=minExpiresSec/60;
		if ((minExpiresSec%60) ==0)
			minExpiresCeiling=minuts;
		else
			minExpiresCeiling=minuts+1;
		
		//check that the new time is really bigger than one minute and if not use
		//a default of 60 minutes
		minExpiresCeiling = (minExpiresCeiling>0) ? minExpiresCeiling : 60;
		// This changes the expiration time used for every later subscription, not only this one.
		_presenceImp.setExpirationTime(minExpiresCeiling);
		String rtcGWrequestID=(String) subscribeRequest.getAttribute("SUBSCRIBE_GW_REQUEST_ID");
		
		
		// The old session's links are cleared before the new SUBSCRIBE is built.
		// createSubscribeRequest then sets SIP_SESSION and SUBSCRIBE_GW_SESSION_ID again on the
		// new SIP session.
		session.removeAttribute("SUBSCRIBE_GW_SESSION_ID");
		GatewaySession sessionGW = _sessionManager.getSession(RTCGWsessionID);
		sessionGW.removeAttribute("SIP_SESSION" + _communityName);
		
		
		// The community name is null here. The request URI therefore comes from
		// _ownerConnector.getRequestURI(null), and the community lookup in createSubscribeRequest
		// is made with null.
		SipServletRequest request =
			createSubscribeRequest((SipURI)subscribeRequest.getFrom().getURI(), (SipURI)subscribeRequest.getTo().getURI(), RTCGWsessionID, rtcGWrequestID, null
					,sipApplicationSession,60*minExpiresCeiling);
		SIPCommonUtils.addPresenceEventHeader(request);
		
		if(SIPStatCollector.isEnabled)
		{
			SIPStatCollector.GetInstance().processSubsfromCore(request);
		}		
		
		SIPCommonUtils.sendMessage(request);		
	}
	
	/**
	 * generate fetch sip method. The subscription is always one time request.
	 * It should be tried as the original only once - in case a failure is received
	 * it should be notified into the user.
	 */
	public void fetch(PresenceEventImpl fetchEvent){
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, "fetch");
		}
		SipServletRequest request=null;
		try {
			// A fetch is a one-shot SUBSCRIBE with Expires 0 on its own application session, which
			// lives at most FIVE_MINUTE minutes.
			SipApplicationSession sipAppSession = _sipFactory.createApplicationSession();
			//indicating that this sip application was created for fetch.
			markFetchApplicationSession(sipAppSession);
			
			//Setting expiration to 5 minute
			sipAppSession.setExpires(FIVE_MINUTE);
			
			request = createSubscribeRequest(fetchEvent.getOriginatorUser(), fetchEvent.getDestinationUser(), 
					fetchEvent.getSessionID(),	fetchEvent.getRequestID(), fetchEvent.getDestinationCommunityName(), sipAppSession, 0);
			
			SIPCommonUtils.addPresenceEventHeader(request);
			
			SIPCommonUtils.setEvent(request, fetchEvent);			
			
			NativeSipPresenceImplementor.sendMessage(request, _presenceImp.coreFetchExtension(fetchEvent,request));
		
		} catch (IllegalStateException e) {
			
			s_logger.logp(Level.SEVERE, s_className, "fetch", e.getLocalizedMessage());
			
		}
		
		
	}

	/**
	 * This method handle response the subscribe message
	 * @param response
	 */
	public void doResponseToSubscribe(SipServletResponse response, SipServletRequest request, int statusCode) 
	{
		SIPStatCollector.statCollectorForSubscribe(response);
		
		// The SUBSCRIBE with Expires 0 that subscribe() sends for an obsolete session is tagged
		// with IGNORE_THIS_REQUEST. Its response must not reach the regular unsubscribe path,
		// which would report an unsubscribe to core for a subscription that is being replaced.
		if(request.getAttribute(IGNORE_THIS_REQUEST)!=null){
			return;
		}
		else if (statusCode == 423)
		{
			handleIntervalTooBriefResponse(response, request);	
		}else if(statusCode == 481){
			handleSubscribeGot481Response(response,request);
		}
		else
		{
			handleResponseToSubscribeMethod(response, statusCode, request);
		}
	}

	
	/**
	 * This method is the implementation of connectionListener interface
	 * we get a call to this method each time one of our community connections
	 * is established
	 */
	public void communityConnected(ComConnectionEvent connectionEvent) {
		//nothing to do
	}	
	
	/**
	 * Community was DISCONNECTED from the server
	 */
	public void communityDisconnected(ComConnectionEvent connectionEvent) {
		if(s_logger.isLoggable(Level.FINER))
		{
			s_logger.entering(s_className, "communityDisconnected");
		}
		List destSessions=connectionEvent.getDestSessions();
		// Connection events raised by this object itself are ignored. For others, each listed
		// gateway session's SIP subscription is detached and unsubscribed.
		if (connectionEvent.getSource() != this) {
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST, s_className, "communityDisconnected", "Looping over the out sessions - sessions that sip got from out side");
			}
			notifySIPclientAboutDiscnct(destSessions);
		}
	}
	
	/**
	 * this method handles out session that was replicated after failover
	 * which should handle unsubscribe of old session.
	 */
	public void handleOutSessionReplicatedAfterFailover(SipApplicationSession appSession)
	{
		
		SipSession sipSession = NativeSipPresenceImplementor.getTheOnlyOneSession(appSession);
		SipServletRequest request = createUnSubcribeRequest(sipSession);
		
		String communityName = SIPCommonUtils.getCommunityNameFromSession(appSession);
		SipURI requestURI = this._ownerConnector.getRequestURI(communityName);
		
		// The request URI is reset to this node's community URI, because the replicated dialog may
		// point elsewhere.
		request.setRequestURI(requestURI);
		//handle request extension
		boolean sendIt=_presenceImp.coreUnsubscribeExtension(null, request);
		if (sendIt){
			try {
				if(s_logger.isLoggable(Level.FINEST)){
					s_logger.logp(Level.FINEST, s_className, "handleOutSessionReplicated","sending the request");
				}
				// The flag is set before sending, so the response is recognized as a failover
				// cleanup.
				appSession.setAttribute(SESSION_REPLICATED, Boolean.TRUE);
				SIPCommonUtils.sendMessage(request);
			}catch (IllegalStateException e) {				
				s_logger.logp(Level.SEVERE, s_className, "handleOutSessionReplicated", e.getLocalizedMessage());
			}			
		}

	}
	/**
	 * A session was replicated to us; keep it as an old session for the failover manager
	 */
	public void handleOutSessionReplicated(SipApplicationSession sipApplicationSession) 
	{
		// The session is invalidated here but still handed on below. Its attribute read is then
		// expected to throw IllegalStateException.
		if (sipApplicationSession.getAttribute("isSignalApplication")!=null){
			sipApplicationSession.invalidate();
		}
		
		
		
		//the key is used to find the old session when merging with a new one
		String specialKey=(String)sipApplicationSession.getAttribute(SPECIAL_KEY);
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST, s_className, "handleOutSessionReplicated", "Session was activated! we are in failover state. The failover key for the session is "+specialKey);
		}
		
		if (specialKey==null){
			s_logger.logp(Level.SEVERE, s_className, "handleOutSessionReplicated", "the special key was not set");
			return;
		}
		SIPFailoverSessionHandler theSession=new SIPFailoverSessionHandler(sipApplicationSession,this);
		_failoverManager.addToOldSessions(specialKey,theSession);
	}
	
	public void handleOutSessionExpired(SipApplicationSessionEvent ev, SipSession outSession) {
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST, s_className, HANDLE_OUT_SESSION_EXPIRED_METHOD_NAME
					,"sipInitiatedSubscription=false => need to resubscribe SIP Session:"+outSession.getId());
		}
		
		try 
		{
			SipApplicationSession kk=outSession.getApplicationSession();
			// A fetch session is one-shot and is never re-subscribed.
			if (isFetchApplicationSession(kk))
				return;
			// After an unsubscribe has been sent, the session is allowed to expire instead of
			// being renewed.
			if(outSession.getAttribute(DUE_2_UNSUB)!=null)
			{
				if(s_logger.isLoggable(Level.FINER))
				{
					String amsg = "handleOutSessionExpired: SIP application session wasn't extended since there was unsubscribe request.";
					s_logger.log(Level.FINER, amsg);
				}
				
				return;	
			}
			
			
			// The EXPIRE_TIME minutes come from processNewSubsFromCore. When the attribute is
			// absent, the default is 60 minutes.
			Integer expirationTime=(Integer)ev.getApplicationSession().getAttribute("EXPIRE_TIME");
			SIPCommonUtils.printAllAttributes(ev.getApplicationSession());
			if(expirationTime == null) //no expiration time on the session current application session
				expirationTime = 60;//default of 60 minutes
			
			// The session is extended to one minute less than the subscription period, so the next
			// expiry comes before the remote subscription lapses. Example: 60 gives 59.
			int expiration=outSession.getApplicationSession().setExpires(expirationTime-1);
			// The stored deadline uses a new random value of 75% to just under 100% of the period.
			// Example: 60 gives 45 to 59 minutes from now.
			outSession.getApplicationSession().setAttribute("EXPIRATION_TIME", new Long(System.currentTimeMillis()+getRandomExpiryTime(expirationTime)*60*1000));
			if(s_logger.isLoggable(Level.FINER))
			{
				String amsg = "handleOutSessionExpired: SIP application session extended to:"+expiration+" min.";
				s_logger.log(Level.FINER, amsg);
			}
			
			SIPCommonUtils.printAllSIPSessionAttributes(outSession);							
			// resubscribe instead
			SipServletRequest request = preparingResubscribeRequest(outSession, expirationTime); 		

			boolean sendIt=_presenceImp.sipOutSessionExpiredExtension(ev, request);
			NativeSipPresenceImplementor.sendMessage(request, sendIt);
			
		} catch (IllegalStateException e) 
		{
			s_logger.logp(Level.SEVERE, s_className, HANDLE_OUT_SESSION_EXPIRED_METHOD_NAME, e.getLocalizedMessage());
		}
		
	}
	
	
	/**
	 * Core answered a NOTIFY that was passed to it; respond to the archived NOTIFY request
	 */
	public void onNotify(PresenceEventImpl notiEvent) {
		
		if(s_logger.isLoggable(Level.FINER))
		{
			s_logger.entering(s_className, "onNotify");
		}
		
		SipServletRequest notifyRequest=null;
		
		// A null request id means nothing was archived, so no SIP response can be sent. The
		// session manager is still told about the notify.
		if (notiEvent.getRequestID() == null)
		{
			if(s_logger.isLoggable(Level.SEVERE))
			{
				s_logger.logp(Level.SEVERE, s_className, "onNotify", "The request does not exist");
			}
		}
		else
		{
			
			GatewaySession gatewaySession = _sessionManager.getSession(notiEvent.getSessionID());
			// This removes the entry that sendNotifyToCore archived, so each NOTIFY is answered at
			// most once.
			notifyRequest=SIPCommonUtils.removeRequestFromArchive(gatewaySession, notiEvent.getRequestID());
			
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				s_logger.logp(Level.FINEST, s_className, "onNotify", "The request that was removed is " + notiEvent.getRequestID());
			}
		}
			
		if (notifyRequest == null)
		{
			s_logger.logp(Level.SEVERE, s_className, "onNotify", "err.NativeSipPresenceImplementor.s2", notiEvent);
			
			//no response is sent since there is no notify request
		}
		
		else
		{
			int gwStatus=notiEvent.getStatus();
			
			if(s_logger.isLoggable(Level.FINEST))
			{
				int sipStatus = SIPCommonUtils.getSipStatus(gwStatus);
				s_logger.logp(Level.FINEST, s_className, "onNotify", "returning status:"+sipStatus);
			}
						
			responseToNotify(notiEvent, notifyRequest, gwStatus);
		}
		
		_sessionManager.onNotify(notiEvent.getSessionID(), _communityName);
	}
	
	
	/**
	 * Send response to notify request
	 * @param originalSubscribeOrPublishEvent
	 * @param responseToNotifyRequest
	 * @param gwStatus
	 */
	private void responseToNotify(EventImpl originalSubscribeOrPublishEvent, 
			SipServletRequest responseToNotifyRequest, int gwStatus){
		
		long errorStat=-1;
		int sipStatus =0;
		try {
			sipStatus = SIPCommonUtils.getSipStatus(gwStatus);
			
			SipServletResponse response = responseToNotifyRequest.createResponse(sipStatus);
			SIPCommonUtils.addReasonHdrOnError(response, gwStatus);
			_presenceImp.coreOnNotifyExtension(originalSubscribeOrPublishEvent, response);
			if(SIPStatCollector.isEnabled)
			{
				SIPStatCollector statCollctor = SIPStatCollector.GetInstance();
				statCollctor.processNotify2Core(response);
			}
			
			SIPCommonUtils.sendMessage(response);
		} catch ( IllegalStateException e) 
		{
			// A response on an invalidated session is counted as an error when stats are on. It is
			// otherwise only logged.
			if(SIPStatCollector.isEnabled)
			{
				SIPStatCollector statCollctor = SIPStatCollector.GetInstance();
				errorStat = statCollctor.processNotify2CoreErr(responseToNotifyRequest);
			}
			
			if(s_logger.isLoggable(Level.FINER))
			{
				s_logger.logp(Level.FINER, s_className, "responseToNotify", "Session is no longer valid, " +
						"failed to process SIP response: {0}, SIP status: {1}, " +
						"exception message: {2}", 
						new Object[] {responseToNotifyRequest.toString(), Long.toString(errorStat), e.getLocalizedMessage()});
			}
		
		}
	}	
	
	/**
	 * this method prepares the subscribe request that we use to re-subscribe
	 * @param orgSession
	 * @param expirePar expiration time in minutes
	 * @return subscribe request that we use to re subscribe
	 */
	private SipServletRequest preparingResubscribeRequest(SipSession orgSession, int expirePar)
	{		

			SipServletRequest request = orgSession.createRequest("SUBSCRIBE");
			
			
			// The mark makes handleResponseToSubscribe treat the answer as a re-subscribe.
			orgSession.setAttribute("EXISTING_SUBSCRIBTION_ATTR", Boolean.TRUE);
			
			int theExpirationTime=expirePar;
			int subscriptionExpires = theExpirationTime*60; //change from minutes to seconds
			
			request.setExpires(subscriptionExpires);
			
			request.setHeader("Accept", "application/pidf+xml");
			SIPCommonUtils.addPresenceEventHeader(request);
			
			return request;
	}
	
	public void processNewSubscribe(PresenceEvent subscribeEvent) {
		processNewSubsFromCore((SubscriptionEventImpl)subscribeEvent);
	}

	/**
	 * Merge and send unsubscribe
	 */
	public void terminateOldSubscribeFO(SipApplicationSession appSession) {
		handleOutSessionReplicatedAfterFailover(appSession);
		
	}

	/**
	 * Do merge and send subscribe if required
	 */
	public boolean merge(PresenceEvent orignalEvent, SipApplicationSession newSipAppSession, boolean reSubscribe) {
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.entering(s_className, "merge");
		}
		SipServletRequest newRequest;
		SipSession newSipSession =NativeSipPresenceImplementor.getTheOnlyOneSession(newSipAppSession);
		String RTCGWsessionID=orignalEvent.getSessionID();
		
		GatewaySession gwSession=_sessionManager.getSession(RTCGWsessionID);
		
		if(gwSession==null){
			return false;
		}
		// The gateway session is pointed at the new SIP session, and the reverse link is set,
		// before any re-subscribe is sent. NOTIFYs on the new session can then be routed.
		gwSession.setAttribute("SIP_SESSION" + _communityName, newSipSession);
		
		//updating the sip session with the RTCGWsessionID so if we want 
		//to know that this is our subscription we can find it when there is a notification 
		newSipSession.setAttribute("SUBSCRIBE_GW_SESSION_ID", RTCGWsessionID);
		if (reSubscribe)
		{
			newRequest = preparingResubscribeRequest(newSipSession, _presenceImp.getExpirationTime());
	
			try {
				newRequest.send();
			} catch (IOException e) {
				s_logger.log(Level.SEVERE, "", e );
				return false;
			}
		}
		
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.exiting(s_className, "merge", Boolean.TRUE);
		}
		return true;
	}

	/**
	 * @return the _failoverManager
	 */
	public BaseFailover getFailoverManager() {
		return _failoverManager;
	}
	
	
}
