/*
 * Bridges presence traffic for one community between the gateway core and the SIP container by
 * forwarding each call to one of two collaborators, _fromCore and _toCore. SIP traffic is split by
 * method: SUBSCRIBE requests and NOTIFY responses go to _toCore, and NOTIFY requests and SUBSCRIBE
 * responses go to _fromCore. Core events are split by call: subscribe, unsubscribe, fetch and
 * onNotify go to _fromCore, while notify, cancelSubscribe, onSubscribe, onUnsubscribe and onFetch
 * go to _toCore. Session expiry and failover activation are routed by the SIP_SUBSCRIPTION_FLAG
 * attribute of the application session, and keep-alive sessions are handed to the keep-alive
 * thread instead. The constructor builds both collaborators; sipServiceReady then gives them the
 * factory, and coreIsReady stores the configured expiration before notifying them.
 */
package com.ibm.rtc.gateway.nativesip;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.nativesip.stat.SIPStatCollector;
import com.ibm.rtc.gateway.sip.BaseSipPresenceImplementor;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;

public class NativeSipPresenceImplementor extends BaseSipPresenceImplementor{
	
	static final String UNSUPPORTED_ENCODING_EXCEPTION_STR_TOKEN="UnsupportedEncodingException"; 
	
	private static final String SESSION_DID_ACTIVATE_METHOD_NAME = "sessionDidActivate";
	/**
	 * Within this class the *_METHOD_NAME strings are only used as the method label in logger
	 * entering, exiting and logp calls.
	 */
	static final String RETURNING_STATUS_STRING_TOKEN = "returning status:";
	static final String THE_REQUEST_THAT_WAS_REMOVED_IS_STRING_TOKEN = "The request that was removed is ";
	static final String CLOSED_TOKEN = "closed";
	private static final String RETURNING_TRUE_TOKEN = "Returning true";
	static final String ON_FETCH_METHOD_NAME = "onFetch";
	static final String ON_UNSUBSCRIBE_METHOD_NAME = "onUnsubscribe";
	static final String ON_SUBSCRIBE_METHOD_NAME = "onSubscribe";
	static final String ON_NOTIFY_METHOD_NAME = "onNotify";
	static final String COMMUNITY_DISCONNECTED_METHOD_NAME = "communityDisconnected";
	static final String COMMUNITY_CONNECTED_METHOD_NAME = "communityConnected";
	static final String UNSUBSCRIBE_METHOD_NAME = "unsubscribe";
	static final String SUBSCRIBE_METHOD_NAME = "subscribe";
	static final String NOTIFY_METHOD_NAME = "notify";
	static final String FETCH_METHOD_NAME = "fetch";
	private static final String SESSION_EXPIRED_METHOD_NAME = "sessionExpired";
	private static final String DO_RESPONSE_METHOD_NAME = "doResponse";
	static final String DO_NOTIFY_METHOD_NAME = "doNotify";
	static final String DO_SUBSCRIBE_METHOD_NAME = "doSubscribe";
	static final String TERMINATE_METHOD_NAME = "terminate";
	static final String CORE_IS_READY_METHOD_NAME = "coreIsReady";
	private static final String GET_EXPIRATION_TIME_BY_COMMUNITY_NAME_METHOD_NAME = "getExpirationTimeByCommunityName";
	/**
	 * Expiration in minutes for the community; coreIsReady overwrites it from configuration, so the default
	 * only holds until then.
	 */
	protected Integer _expirationForCommunity=EXPIRE_TIME_MINUTES;//the default
	static final String REQ_HT_DESCR = "SIP request to be handled";

	protected static final String EXPIRE_TIME_ATTR = "EXPIRE_TIME";

	protected static final String EXISTING_SUBSCRIBTION_ATTR = "EXISTING_SUBSCRIBTION_ATTR";
	public static final String SUBSCRIBE_GW_REQUEST_ID = "SUBSCRIBE_GW_REQUEST_ID";
	protected static final String SUBSCRIBE_GW_SESSION_ID = "SUBSCRIBE_GW_SESSION_ID";

	private static final String s_className = NativeSipPresenceImplementor.class.getName();
	/**
	 * The logger is bound to a localized resource bundle, so keys such as
	 * "info.NativeSipPresenceImplementor.expire" and "err.pres.unhandled" passed to log below are
	 * resolved through that bundle rather than printed as-is.
	 */
	public static final Logger s_logger = Logger.getLogger(
			s_className,
			LoggerMultiLangUtil.getRsrcBundleName(NativeSipPresenceImplementor.class));
	/**
	 * Stays null until the first sendSignal call creates it, which is why doResponse checks for
	 * null before using it.
	 */
	protected SIPKeepAliveThread _keepAlivethread = null;
	//this class handles the presence sessions that bear at the core end
	protected PresenceSesssionsInitiatedByCore _fromCore;
	/**
	 * Receives SUBSCRIBE requests from SIP, responses to NOTIFY, the core's notify and on*
	 * callbacks, and expired or replicated sessions whose SIP_SUBSCRIPTION_FLAG is true.
	 */
	protected PresenceSessionsInitiatedBySipServer _toCore;
	
	/**
	 * Application-session attribute checked by sessionDidActivate; any non-null value makes the
	 * activation return without further work.
	 */
	private static final String IS_ALREADY_EXPIRED ="IS_ALRREADY_EXPIRED";


	/**
	 * Used both as the initial value of _expirationForCommunity and as the fallback when the
	 * configured timeout rounds down to zero minutes.
	 */
	protected static final int EXPIRE_TIME_MINUTES = 60;
	public static final String SIP_SESSION_ATTR = "SIP_SESSION";

	
	/**
	 * Both collaborators receive a back-reference to this object, so they exist before any
	 * lifecycle call and can later read the expiration through getExpirationTime.
	 */
	public NativeSipPresenceImplementor(){
		if (s_logger.isLoggable(Level.FINEST))s_logger.entering(s_className, "NativeSipPresenceImplementor");
		_fromCore = new PresenceSesssionsInitiatedByCore(this);
		_toCore = new PresenceSessionsInitiatedBySipServer(this);
	}

	@Override
	public void coreIsReady() {
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, CORE_IS_READY_METHOD_NAME);
		int oneMinuteTimeOutValInSec = 60;
		
		//get the session timeout
		int sessionTimeoutInSec = _gwCore.getConfigurationManager().getSubscriptionTimeout(_communityName);
		// Integer division truncates: 3600 seconds gives 60 minutes, 90 gives 1, and anything from
		// 0 to 59 gives 0.
		int sessionTimeoutInMin = sessionTimeoutInSec / oneMinuteTimeOutValInSec;
		if (s_logger.isLoggable(Level.FINEST))s_logger.logp(Level.FINEST, s_className, CORE_IS_READY_METHOD_NAME, "the session timeout read from configuration for community {0} is {1} minutes", new Object[]{_communityName,Integer.valueOf(sessionTimeoutInMin)});
		// Only an exact zero triggers the 60-minute default; for example a 45-second setting
		// becomes 0 and then 60. A negative setting such as -120 becomes -2 and is kept.
		if(0 == sessionTimeoutInMin)
		{
			sessionTimeoutInMin = EXPIRE_TIME_MINUTES; 

		}
		
		_expirationForCommunity = Integer.valueOf(sessionTimeoutInMin);
		String expTimeStr = Integer.toString(sessionTimeoutInMin);
		// Logged at INFO regardless of level checks, so the effective expiration appears once each
		// time the core becomes ready.
		s_logger.log(Level.INFO, "info.NativeSipPresenceImplementor.expire", new String[]{expTimeStr});
		
		_fromCore.coreIsReady();
		_toCore.coreIsReady();
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, CORE_IS_READY_METHOD_NAME);
	}

	/**
	 * The base class runs first with the same factory, then each collaborator gets it; sendSignal
	 * later builds the keep-alive thread from the inherited _sipFactory.
	 */
	public void sipServiceReady(SipFactory factory){
		super.sipServiceReady(factory);
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, "sipServiceReady");
		_fromCore.sipServiceIsReady(factory);
		_toCore.sipServiceIsReady(factory);
	}

	public void terminate(){
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, TERMINATE_METHOD_NAME);
		if (s_logger.isLoggable(Level.FINEST))s_logger.logp(Level.FINEST, s_className, TERMINATE_METHOD_NAME, "Looping over the in sessions - sessions that sip got from out side");


		// Both sides are always terminated, even if the first one reports failures; each call
		// returns a count of failed operations.
		int retFromFrmCore = _fromCore.terminate();
		int retToCore = _toCore.terminate();
		logErrorsOnTermination(retFromFrmCore,retToCore);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, TERMINATE_METHOD_NAME);
	}

	/**
	 * Package-private override of the value coreIsReady stored; it writes the same field that
	 * getExpirationTime returns.
	 */
	void setExpirationTime(int expirationTime) {
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, "setExpirationTime community: {0} expiration {1}", new Object[]{_communityName, expirationTime});
		_expirationForCommunity = Integer.valueOf(expirationTime);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, "setExpirationTimeByCommunityName");
	}
	/**
	 * Returns the Integer field auto-unboxed; in this class the field is only ever assigned
	 * non-null values, so the unboxing does not throw.
	 */
	int getExpirationTime() {
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, GET_EXPIRATION_TIME_BY_COMMUNITY_NAME_METHOD_NAME);
		return _expirationForCommunity;
	}
	
	
	/**
	 * Each count above zero is logged as its own warning; _toCore's count is reported as failed
	 * notifications and _fromCore's as failed un-subscribe requests. Counts of zero produce no
	 * output.
	 */
	private void logErrorsOnTermination(int retFromFrmCore, int retToCore){
		if (s_logger.isLoggable(Level.WARNING))
		{
			
			if(retToCore > 0){
				String errNot = Integer.toString(retToCore);
					s_logger.logp(Level.WARNING, s_className, TERMINATE_METHOD_NAME, "terminate got {0} failed notifications", new String[]{errNot});
			}
			if(retFromFrmCore > 0){
				String errUnSub = Integer.toString(retFromFrmCore);
			
				s_logger.logp(Level.WARNING, s_className, TERMINATE_METHOD_NAME, "terminate got {0} failed un-subscribe requests", new String[]{errUnSub});
			}
		}

	}



		
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.sip.BaseSipPresenceImplementor#doSubscribe(javax.servlet.sip.SipServletRequest)
	 */
	public void doSubscribe(SipServletRequest req){
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, DO_SUBSCRIBE_METHOD_NAME);
		_toCore.doSubscribe(req);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, DO_SUBSCRIBE_METHOD_NAME);
	}
	public void doNotify(SipServletRequest req){
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, DO_NOTIFY_METHOD_NAME);
		this._fromCore.doNotify(req);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, DO_NOTIFY_METHOD_NAME);
	}

	/**
	 * Keep-alive handling gets the first chance at a 2xx response; anything it does not consume is
	 * routed by the method of the original request.
	 */
	public void doResponse(SipServletResponse res){
		int status = res.getStatus();
		String method = res.getMethod();
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, DO_RESPONSE_METHOD_NAME + " method: {0} status {1}", new Object[]{method, Integer.valueOf(status)});
		SipServletRequest req = res.getRequest();
		
		//if it was keep alive - just notice the add community in case its new
		if(_keepAlivethread != null && status >= SipServletResponse.SC_OK && status < 300 ){
			// A true result means the response belonged to the keep-alive exchange, so it is not
			// passed on as a presence response.
			if (_keepAlivethread.noticeIfCommReconnected((SipURI)res.getTo().getURI(), res)){
				return;
			}
		}
		
		// Responses to any method other than SUBSCRIBE or NOTIFY fall through and are dropped.
		if(method.equals("SUBSCRIBE")){
			_fromCore.doResponseToSubscribe(res, req, status);
		}
		else if(method.equals("NOTIFY")){
			_toCore.doResponseToNotify(res, req, status);
		}
	}

	/**
	 * Both session-lifecycle callbacks only invoke their extension hook, and the hook's boolean
	 * result is discarded.
	 */
	public void sessionCreated(SipApplicationSessionEvent ev){
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, "sessionCreated");
		sipSessionCreatedExtension(ev);
	}

	public void sessionDestroyed(SipApplicationSessionEvent ev){
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, "sessionDestroyed");
		sipSessionDestroyedExtension(ev);
	}

	//this method handles all in and out bound expired sessions.
	public void sessionExpired(SipApplicationSessionEvent ev){
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, SESSION_EXPIRED_METHOD_NAME);
		SipSession sipSession = null;
		SipApplicationSession appSession = ev.getApplicationSession();
		if (s_logger.isLoggable(Level.FINEST))s_logger.logp(Level.FINEST, s_className, SESSION_EXPIRED_METHOD_NAME, "sip app session id: " + appSession.getId());
		if (SIPCommonUtils.isKeepalive(appSession)){
			_keepAlivethread.reSendKeepAlive(appSession);
			return;
		}

		// A SEVERE line is logged from getTheOnlyOneSession when the application session holds no
		// SIP session.
		sipSession = getTheOnlyOneSession(appSession);
		Boolean isSubscriptionFLag = (Boolean) appSession.getAttribute("SIP_SUBSCRIPTION_FLAG");
		
		// The flag is checked before the SIP session, so a missing flag is reported even when the
		// session is already gone.
		if(isSubscriptionFLag == null){
			s_logger.log(Level.SEVERE, "err.pres.unhandled", new String[]{"SIP_SUBSCRIPTION_FLAG"});
			return;
		}
		
		//the getTheOnlyOneSession returns null if the session was invalidated
		if(sipSession != null){
			handleSessionExpiration(ev, sipSession, appSession, isSubscriptionFLag);
		}
	}

	
	
	/**
	 * The caller has already excluded a null flag, so auto-unboxing here cannot throw. A true flag
	 * goes to _toCore and false to _fromCore.
	 */
	private void handleSessionExpiration(SipApplicationSessionEvent event, SipSession sipSession, SipApplicationSession appSession, Boolean isSubscriptionFLag){
		if(isSubscriptionFLag){
			_toCore.handleSIPSessionExpired(event, sipSession, appSession);
		}
		else{
			_fromCore.handleOutSessionExpired(event, sipSession);
		}
	}
	
	
	/**
	 * The methods from here to onFetch only trace entry and exit and delegate to one collaborator,
	 * except the community callbacks, which notify _fromCore first and then _toCore.
	 */
	public void notify(PresenceEventImpl event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, NOTIFY_METHOD_NAME);
		_toCore.notify(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, NOTIFY_METHOD_NAME);
	}

	public void fetch(PresenceEventImpl event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, FETCH_METHOD_NAME);
		_fromCore.fetch(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, FETCH_METHOD_NAME);
	}

	
	public void cancelSubscribe(PresenceEventImpl event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, "canacelSubscribe");
		_toCore.cancelSubscribe(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, "canacelSubscribe");
	}


	public void subscribe(SubscriptionEventImpl event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, SUBSCRIBE_METHOD_NAME);
		_fromCore.subscribe(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, SUBSCRIBE_METHOD_NAME);
	}
	

	public void unsubscribe(SubscriptionEventImpl event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, UNSUBSCRIBE_METHOD_NAME);
		_fromCore.unsubscribe(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, UNSUBSCRIBE_METHOD_NAME);
	}
	

	public void communityConnected(ComConnectionEvent event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, COMMUNITY_CONNECTED_METHOD_NAME);
		_fromCore.communityConnected(event);
		_toCore.communityConnected(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, COMMUNITY_CONNECTED_METHOD_NAME);
	}

	public void communityDisconnected(ComConnectionEvent event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, COMMUNITY_DISCONNECTED_METHOD_NAME);
		_fromCore.communityDisconnected(event);
		_toCore.communityDisconnected(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, COMMUNITY_DISCONNECTED_METHOD_NAME);
	}

	public void onNotify(PresenceEventImpl event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, ON_NOTIFY_METHOD_NAME, event);
		_fromCore.onNotify(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, ON_NOTIFY_METHOD_NAME, event);
	}

	public void onSubscribe(SubscriptionEventImpl event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, ON_SUBSCRIBE_METHOD_NAME);
		_toCore.onSubscribe(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, ON_SUBSCRIBE_METHOD_NAME);
	}

	public void onUnsubscribe(SubscriptionEventImpl event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, ON_UNSUBSCRIBE_METHOD_NAME);
		_toCore.onUnsubscribe(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, ON_UNSUBSCRIBE_METHOD_NAME);
	}

	public void onFetch(PresenceEventImpl event)
	{
		if (s_logger.isLoggable(Level.FINER))s_logger.entering(s_className, ON_FETCH_METHOD_NAME);
		_toCore.onFetch(event);
		if (s_logger.isLoggable(Level.FINER))s_logger.exiting(s_className, ON_FETCH_METHOD_NAME);
	}
	
	
	/**
	 * Package-visible helper that lets callers pass the send decision as an argument; when the
	 * condition is false the message is simply not sent.
	 */
	static void sendMessage (SipServletMessage msg, boolean condition) 
	{
		if (condition)
			SIPCommonUtils.sendMessage(msg);
	}

	/**
	 * Synchronized so that concurrent first calls create only one keep-alive thread object; it is
	 * built from the factory and connector present at that first call, and every later call
	 * signals the same instance.
	 */
	public synchronized void sendSignal() {
		if(_keepAlivethread == null){
			_keepAlivethread = new SIPKeepAliveThread(_sipFactory, _ownerConnector);
		}
		_keepAlivethread.sendSignal();

	}

	/**
	 * The same media type that sipNotifyExtension requires on incoming NOTIFY bodies.
	 */
	protected String acceptHeaderContent() {
		return "application/pidf+xml";
	}


	/**
	 * In this class these extension hooks take no action and return true; only
	 * sipResubscribeExtension also logs, and sipNotifyExtension is the one that can refuse.
	 */
	protected boolean sipSubscribeExtension(SipServletRequest req, EventImpl event) {
		return true;
	}

	protected boolean sipUnsubscribeExtension(SipServletRequest req, EventImpl event) {
		return true;
	}

	protected boolean sipResubscribeExtension(SipServletRequest req) {
		if (s_logger.isLoggable(Level.FINEST))s_logger.logp(Level.FINEST, s_className, "sipResubscribeExtension", RETURNING_TRUE_TOKEN);
		return true;
	}

	protected boolean sipFetchExtension(SipServletRequest req, EventImpl event) {
		return true;
	}

	// rejects notifications whose content type is not PIDF with 406
	protected boolean sipNotifyExtension(SipServletRequest req, PresenceEventImpl event) {
		if (s_logger.isLoggable(Level.FINEST))s_logger.logp(Level.FINEST, s_className, "sipNotifyExtension", RETURNING_TRUE_TOKEN);
		// A NOTIFY without a Content-Type header is accepted. Only a present value that is not
		// exactly equal to the PIDF string is rejected, and the comparison is case-sensitive and
		// includes any parameters.
		if(req.getContentType() != null){
			if(!req.getContentType().equals("application/pidf+xml")){
				// The error is counted only when statistics collection is enabled. The 406
				// response is sent either way, and returning false signals the caller to stop
				// processing.
				if(SIPStatCollector.isEnabled){
					SIPStatCollector.GetInstance().processNotify2CoreErr(req);
				}
				SIPCommonUtils.sendMessage(req.createResponse(SipServletResponse.SC_NOT_ACCEPTABLE));
				return false;
			}
		}
		return true;
	}

	protected boolean sipNotifyFetchExtension(SipServletRequest req, PresenceEventImpl event) {
		return true;
	}

	protected boolean sipSubscribeResponseExtension(SipServletResponse res, EventImpl event) {
		return true;
	}

	protected boolean sipNotifyResponseExtension(SipServletResponse res, PresenceEventImpl event) {
		return true;
	}

	protected boolean sipFetchResponseExtension(SipServletResponse res, PresenceEventImpl event) {
		return true;
	}
	
	protected boolean sipSessionCreatedExtension(SipApplicationSessionEvent ev){
		return true;
	}
	
	protected boolean sipSessionDestroyedExtension(SipApplicationSessionEvent ev){
		return true;
	}
	
	protected boolean sipInSessionExpiredExtension(SipApplicationSessionEvent ev){
		return true;
	}
	
	protected boolean sipOutSessionExpiredExtension(SipApplicationSessionEvent ev, SipServletRequest subscribe){
		return true;
	}

	protected boolean sipNotifyTerminated(SipServletRequest req) {
		return true;
	}

	protected boolean coreSubscribeExtension(EventImpl event, SipServletRequest req) {
		return true;
	}

	protected boolean coreFetchExtension(PresenceEventImpl event, SipServletRequest req) {
		return true;
	}

	protected boolean coreNotifyExtension(PresenceEventImpl event, SipServletRequest req) {
		return true;
	}

	protected boolean coreUnsubscribeExtension(EventImpl event, SipServletRequest req) {
		return true;
	}

	protected boolean coreCommunityConnectedExtension(ComConnectionEvent event) {
		return true;
	}

	protected boolean coreCommunityDisconnectedExtension(ComConnectionEvent event) {
		return true;
	}

	protected boolean coreTerminateExtension() {
		return true;
	}

	protected boolean coreOnSubscribeExtension(EventImpl event, SipServletResponse resp) {
		return true;
	}

	protected boolean coreOnFetchNotifyExtension(PresenceEventImpl event, SipServletRequest req) {
		return true;
	}

	protected boolean coreOnNotifyExtension(EventImpl event, SipServletResponse resp) {
		return true;
	}

	protected boolean coreOnUnsubscribeExtension(EventImpl event, SipServletResponse resp) {
		return true;
	}
	
	
	
	//*******************************FAILOVER******************************
	//*******************************FAILOVER******************************
	//*******************************FAILOVER******************************
	//*******************************FAILOVER******************************
	//*******************************FAILOVER******************************

	@Override
	public void sessionDidActivate(SipApplicationSessionEvent event) {
		// This runs before any check, so every activation, including a null event or one filtered
		// out below, puts the core-side failover manager into failover state.
		_fromCore.getFailoverManager().enterFailoverState();
		if(event==null)
		{
			return;
		}
		SipApplicationSession thisSession = event.getApplicationSession();
		// The attribute is read only when the session exists; a null session and an
		// already-expired marker both lead to the same early return.
		Object isExpired = (thisSession!=null)?thisSession.getAttribute(IS_ALREADY_EXPIRED):null;
		if(thisSession==null || isExpired!=null)
		{
			if(s_logger.isLoggable(Level.FINEST)){
				String name = (thisSession!=null)?thisSession.getId():"null";
				String message ="session: " + name +" already expired";
				s_logger.log(Level.FINEST, SESSION_DID_ACTIVATE_METHOD_NAME, message);
			}
			return;
		}

		SipSession sipSession = getTheOnlyOneSession(thisSession);
		if(sipSession ==null) 
		{
			if(s_logger.isLoggable(Level.FINEST))
			{
				String message ="SIP session not found. nothing to do";
				s_logger.log(Level.FINEST, SESSION_DID_ACTIVATE_METHOD_NAME, message);
			}
			return;
		}

		// The keep-alive check comes after the SIP-session lookup, so a keep-alive application
		// session with no SIP session returns at the earlier check instead.
		if(SIPCommonUtils.isKeepalive(thisSession)){
			if(s_logger.isLoggable(Level.FINEST))
			{
				String message ="keepAlive application session - no need to replicate";
				s_logger.log(Level.FINEST, SESSION_DID_ACTIVATE_METHOD_NAME, message);
			}
			return;
		}
		Boolean arrivedFromSip = (Boolean) thisSession.getAttribute("SIP_SUBSCRIPTION_FLAG");
		handleReplicatedSessionByOrigin(thisSession, arrivedFromSip);	
	}
	
	/**
	 * A null flag is logged as SEVERE and the session is left untouched. True sends the replicated
	 * session to _toCore and false sends it to _fromCore.
	 */
	private void handleReplicatedSessionByOrigin(SipApplicationSession session, Boolean arrivedFromSip){
		if(arrivedFromSip == null){
			s_logger.log(Level.SEVERE, "err.pres.unhandled", new String[]{"SIP_SUBSCRIPTION_FLAG"});
			return;
		}
		if(arrivedFromSip){
			this._toCore.handleInSessionReplicated(session);
		}
		else{
			this._fromCore.handleOutSessionReplicated(session);
		}	}

	/**
	 * Returns the first SIP session the iterator yields, or null when there is none or when
	 * getSessions throws IllegalStateException, which the SIP Servlet API does for an invalidated
	 * application session. No session also produces a SEVERE log line.
	 */
	public static SipSession getTheOnlyOneSession(SipApplicationSession sessionAPP)
	{
		SipSession sipSession = null;
		int count = 0;
		try
		{
			Iterator<?> itr2 = sessionAPP.getSessions();
			if(itr2.hasNext())
			{
				count++;
				sipSession = (SipSession) itr2.next();
			}

			String message = null;
			if(count !=1)
			{
				message = (count ==0)?
						"getTheOnlyOneSession didn't expect 0 SIP sessions here."
						:"getTheOnlyOneSession didn't expect more than one SIP session here.";
				s_logger.log(Level.SEVERE, message);
			}
		}
		catch(IllegalStateException ex)
		{
			sipSession = null;
		}
		return sipSession;
	}

	/**
	 * Forwards subscription-response errors to _fromCore unchanged; here the status arrives as a
	 * string and retryAfter as an int.
	 */
	protected void handleErrorInSubsResp(SipServletResponse res, SipServletRequest req, String status, boolean reason, int retryAfter) {
		this._fromCore.handleErrorInSubsResp(res, req, status,reason, retryAfter);
		
	}
	
}
