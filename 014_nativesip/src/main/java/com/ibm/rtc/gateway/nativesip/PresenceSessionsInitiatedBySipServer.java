package com.ibm.rtc.gateway.nativesip;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.GatewayReturnCodeMessages;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.nativesip.stat.SIPStatCollector;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.sip.BaseSipImplementor;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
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
 * Works on state inherited from BaseSipImplementor: the session manager, the gateway core, the
 * user repository and this connector's community name. Gateway sessions created here use the id of
 * their SIP session as their own id, so a SIP session's SUBSCRIBE_GW_SESSION_ID attribute equals
 * its own id.
 */
public class PresenceSessionsInitiatedBySipServer extends BaseSipImplementor{
    private static final String s_className =
        PresenceSessionsInitiatedBySipServer.class.getName();

    /**
     * Messages such as "err.NativeSipPresenceImplementor.s9" passed to this logger are keys into
     * the resource bundle named here, which java.util.logging uses to localize the text when a
     * record is formatted.
     */
    public static final Logger s_logger =
        Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(PresenceSessionsInitiatedBySipServer.class));
    
    

    /**
     * Owning presence implementor. Its sip* and core* extension hooks return a boolean that
     * decides whether an event reaches the core or a SIP message is sent, and it is the source
     * object given to the events built here.
     */
    NativeSipPresenceImplementor _presenceImp;

    
    /**
     * Application-session marker set on the first expiry callback; when present, the next expiry
     * callback returns at once, so the unsubscribe and terminated NOTIFY run only once per
     * session.
     */
    private static final String EXTENDED_FOR_TERMINATION="EXTENDED_FOR_TERMINATION";
    /**
     * Method names passed to the logger's entering and logp calls as the source method.
     */
    private static final String HANDLE_NEW_IN_SUBSCRIPTION_METHOD_NAME = "handleNewInSubscription";
    private static final String HANDLE_IN_RESUBSCRIBE_METHOD_NAME = "handleInResubscribe";
    private static final String HANDLE_NEW_SUBSCRIBE_METHOD_NAME="handleNewSubscribe";
    private static final String PREPARE_FOR_FETCH_METHOD_NAME = "prepareForFetch";
    private static final String HANDLE_IN_UNSUBSCRIBE_METHOD_NAME = "handleInUnsubscribe";
    private static final String HANDLE_SIPSESSION_EXPIRED_METHOD_NAME = "handleSIPSessionExpired";
    /**
     * SIP-session marker for a new SUBSCRIBE that came with Expires 0. Such a subscription exists
     * to deliver one NOTIFY, after which notify ends the gateway subscription and onUnsubscribe
     * invalidates the application session without sending a NOTIFY.
     */
    private static final String FETCH_REQUEST = "FETCH_REQUEST";

    /**
     * Floor for the Expires header of SUBSCRIBE responses: a failure response never carries less,
     * and a success response carries less only when the value is 0.
     */
    private static final int MIN_SUB_EXP_HDR=120; //Minimum value of the subscription expire header
    /**
     * Used when the requested expiry is -1, which getExpires returns for a missing Expires header;
     * manageSubsExpiration also uses it for any other negative value.
     */
    private static final int DEFAULT_SIP_SUB_EXPIRE_SEC=3600; // 1 hour
    /**
     * Request attribute set on every NOTIFY sent from onFetch; handleResponseToNotify returns at
     * once for responses to such NOTIFYs.
     */
    private static final String RESUBSCRIBE_FETCH = "RESUBSCRIBE_FETCH";
    
    /**
     * Gateway-session marker set when answering a new SUBSCRIBE threw IllegalStateException;
     * onUnsubscribe then only updates the session manager and sends no NOTIFY.
     */
    private static final String SIP_TRANSACTION_HAS_DIED="SIP_TRANSACTION_HAS_DIED";

    
	/**
	 * Keeps the implementor used for extension hooks and as event source; the parent connector is
	 * set separately in coreIsReady.
	 */
	public PresenceSessionsInitiatedBySipServer(NativeSipPresenceImplementor presenseImp){
        _presenceImp=presenseImp;
    }

    /**
     * Called once the gateway core is available; makes the connector that owns the presence
     * implementor this handler's parent.
     */
    public void coreIsReady(){
        this.setParent(_presenceImp.getOwnerConnector());
    }

   
    /**
     * Routes a SUBSCRIBE by two things: whether its SIP session already carries a gateway-session
     * id (set by handleNewSubscribe), and its Expires value. Without an id it is a new
     * subscription, and a new one with Expires 0 becomes a fetch. With an id, 0 means unsubscribe
     * and any other value, including -1 for a missing header, is a refresh.
     */
    private void handleSubscription(SipServletRequest req){
       	
        SipSession session = req.getSession();
        String subscribeGWSessionID = (String)session.getAttribute("SUBSCRIBE_GW_SESSION_ID");        
        int expireTimeSec = req.getExpires();
        if (subscribeGWSessionID==null){
            //new subscribtion
            handleNewInSubscription(req, expireTimeSec == 0);
        	
        }else{
            if (expireTimeSec==0){
            	handleInUnsubscribe(req, subscribeGWSessionID);
        	}else{
                handleInResubscribe(req, subscribeGWSessionID);
            }
        }
    }
    
    /**
     * Creates the gateway session for a first SUBSCRIBE and hands the subscription to the core. No
     * SIP response is sent here; onSubscribe answers later, taking this request out of the archive
     * under the id "firstRequest".
     */
    private void handleNewInSubscription(SipServletRequest req, boolean doFetchAfterSubscribe)
    {
    	if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.entering(s_className, PresenceSessionsInitiatedBySipServer.HANDLE_NEW_IN_SUBSCRIPTION_METHOD_NAME);
        }
    	
        // Creating the application session if absent lets the fetch case below shorten its
        // lifetime.
        SipApplicationSession sipAppSession = req.getApplicationSession(true);
        SipSession session = req.getSession();
        String sessionID = session.getId();
        // The remote party is the subscriber (originator) and the local party is the watched user
        // (destination); the destination's community is found from the host part of its address.
        String originatorUserEmail = SIPCommonUtils.getRemoteUserEmail(session);
        String destinationUserEmail = SIPCommonUtils.getLocalUserEmail(session);
        String destUserDomain =
            SIPCommonUtils.getHostNameFromURI(destinationUserEmail);
		Community destinationCommunity =
			ConfigurationManager.getInstance().getCommunityByDomain(
				destUserDomain);
		UserImpl destinationUser =
			(UserImpl)_userRepository.getUser(destinationUserEmail,destinationCommunity.getName() );
        // Originator should be unmapped.
       
        UserImpl originatorUser = _userRepository.getUser(originatorUserEmail, _communityName);
        // The SIP session id becomes the gateway-session id, so later requests on the same dialog
        // find this session through SUBSCRIBE_GW_SESSION_ID.
        GatewaySession gwSession =
            _sessionManager.createSession(
            		sessionID,
                GatewaySession.SessionType.SUBSCRIBE,
                originatorUser,
                destinationUser);
        // Back link from gateway session to SIP session, keyed per community; notify, terminate,
        // cancelSubscribe and the teardown paths read it and treat its absence as an ended SIP
        // subscription.
        gwSession.setAttribute("SIP_SESSION" + _communityName, session);

	        // The archive is reached through the gateway session created just above, so a fixed id
	        // serves for the first request; later requests on the session get ids from
	        // createRequestID.
	        String requestID = "firstRequest";
	        if (s_logger.isLoggable(Level.FINEST))
            {
                s_logger.logp(
                    Level.FINEST,
                    s_className,
                    HANDLE_NEW_IN_SUBSCRIPTION_METHOD_NAME,
                    "The request id to put in the table is " + requestID
						+ " , Dest user : " + destinationUser + ", Orig user :"
						+ originatorUser);
            }
        SIPCommonUtils.addRequestToArchive(gwSession, requestID, req);    
        this.handleNewSubscribe(req, session, sessionID, requestID, originatorUser, destinationUser, _communityName);
        // Expires 0 on a new subscription: mark it fetch-only and shorten the application session
        // to 3 minutes (SIP Servlet setExpires counts minutes). Both happen after the subscribe
        // has been handed to the core.
        if (doFetchAfterSubscribe) {
        	session.setAttribute(FETCH_REQUEST, Boolean.TRUE);
        	//a fetch only subscription: let the application session expire shortly
        	sipAppSession.setExpires(3);
        }
       
    }
    
    /**
     * Answers a refreshing SUBSCRIBE at once with 200 OK and then asks the core for a FETCH, so a
     * fresh NOTIFY follows. If SIP state turns out to be invalid, the whole subscription is
     * dropped from the core and the session manager.
     */
    private void handleInResubscribe(SipServletRequest req, String gwSessionId) {

        String prepareForFetchRequestId = null;
        SipSession session = req.getSession();
        // May be null; prepareForFetch then archives nothing and sends no fetch, after the 200 OK
        // has already gone out.
        GatewaySession gwSession = _sessionManager.getSession(gwSessionId);
        try {
            if (s_logger.isLoggable(Level.FINER)) {
                s_logger.entering(s_className,
                        PresenceSessionsInitiatedBySipServer.HANDLE_IN_RESUBSCRIBE_METHOD_NAME);
            }

            // manageSubsExpiration returns whole minutes plus one, in seconds; removing 60 gives
            // the requested value rounded down to a minute. E.g. Expires 3600 -> 61 min -> 3660 s
            // -> 3600, and Expires 90 -> 2 min -> 120 s -> 60. Despite its name the value is in
            // seconds.
            int expireMin = manageSubsExpiration(session
                    .getApplicationSession(), req.getExpires());
            expireMin -= 60;
            // Returns before any response is sent or any fetch is made.
            if (expireMin < 0) {
                s_logger.log(Level.SEVERE,
                        "handleInResubscribe: unexpected condition: expiration time is negative:"
                                + expireMin);
                return;
            }

            SipServletResponse resp = req.createResponse(SipServletResponse.SC_OK);
           
            resp.setExpires(expireMin);

            // The extension only decides whether the 200 OK is sent; the fetch below is issued
            // either way.
            boolean sendResponse =
                _presenceImp.sipResubscribeExtension(req);

            NativeSipPresenceImplementor.sendMessage(resp, sendResponse);
           
            // send the FETCH request to get a notification.
            prepareForFetchRequestId = prepareForFetch(gwSession, gwSessionId, req);


        } catch (IllegalStateException ex) {
            if (s_logger.isLoggable(Level.FINER)) {
                s_logger.logp(Level.FINER, s_className,
                        HANDLE_IN_RESUBSCRIBE_METHOD_NAME, ex.getLocalizedMessage());
            }
            //cleanup what was created so far.
            if (prepareForFetchRequestId != null) {
                // The id is set only once prepareForFetch has returned, so the archived request is
                // removed only when it was stored.
                SIPCommonUtils.removeRequestFromArchive(gwSession, prepareForFetchRequestId);
            }

            // Tell the core the subscription ended (type 2, the code every unsubscribe event here
            // is built with), unlink the SIP session and discard the gateway session.
            if (gwSession != null) {
                // To the core , send an unsubscribe notification.
                SubscriptionEventImpl eventSubs = new SubscriptionEventImpl(_presenceImp,
                        2, gwSessionId, gwSession
                                .createRequestID(), gwSession
                                .getOriginatorUserDetails(), gwSession
                                .getDestinationUserDetails());
                _gwCore.unsubscribe(eventSubs);
                //Now lets remove the gwSession
                gwSession.removeAttribute("SIP_SESSION" + _communityName);
                _sessionManager.removeSession(gwSession);
            }
        }
    }

    

    /**
     * Records the gateway-session id on the SIP session, which makes later SUBSCRIBEs on this
     * dialog count as refreshes or unsubscribes. It also flags the application session as an
     * active subscription, which terminate checks. Then it builds a subscribe event (type 1) and,
     * unless the extension vetoes, attaches it to the request and passes it to the core.
     */
    private void handleNewSubscribe(SipServletRequest req, SipSession session, String sessionID, String requestID, UserImpl originUser, UserImpl destUser, String originCommName) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className,
                    PresenceSessionsInitiatedBySipServer.HANDLE_NEW_SUBSCRIBE_METHOD_NAME);
        }
        session.setAttribute("SUBSCRIBE_GW_SESSION_ID", sessionID);
        SipApplicationSession sipApp = session.getApplicationSession();
        assert(sipApp!=null);
        sipApp.setAttribute("SIP_SUBSCRIPTION_FLAG", Boolean.TRUE);
               
        // send Subscribe SubscriptionEvent to Core.
        SubscriptionEventImpl subsEvent =
            new SubscriptionEventImpl(
            		_presenceImp,
            		1,
                    sessionID,
                    requestID,
                    originUser,
                    destUser);  

        // The originator's community is this connector's, matching the repository lookup in
        // handleNewInSubscription.
        subsEvent.setOriginatorCommunityName(originCommName);
        if (s_logger.isLoggable(Level.FINER)){
            s_logger.log(Level.FINER, "event : " + subsEvent );
        }
            
        boolean doNotifyCore = _presenceImp.sipSubscribeExtension(req, subsEvent);
        if(doNotifyCore){
            SIPCommonUtils.setEvent(req, subsEvent);
            _gwCore.subscribe(subsEvent);
        }  
        if (s_logger.isLoggable(Level.FINER)){
            s_logger.exiting(s_className, PresenceSessionsInitiatedBySipServer.HANDLE_NEW_SUBSCRIBE_METHOD_NAME, subsEvent);
        }
    }

    

    /**
     * Sets the application-session lifetime from a requested expiry in seconds; a negative value
     * means the 3600 default. Minutes are seconds/60 + 1, so the container session outlives the
     * request by up to a minute: 3600 s -> 61 min, 119 s -> 2 min, 0 s -> 1 min. EXPIRATION_TIME
     * stores now plus one minute less, which is the requested time rounded down to a minute.
     * Returns the minutes in seconds.
     */
    private int manageSubsExpiration(SipApplicationSession sipSession , int theSubsExpInSec){
        if (s_logger.isLoggable(Level.FINEST)){
            s_logger.logp(Level.FINEST, s_className, "manageSubsExpiration", "request expiration=" + theSubsExpInSec);
        }
        int expInSec = theSubsExpInSec;
        if(expInSec<0){
            expInSec = DEFAULT_SIP_SUB_EXPIRE_SEC;
        }
        int expireTimeMin= (expInSec / 60) + 1;
    
     	if (s_logger.isLoggable(Level.FINEST)){
            s_logger.logp(Level.FINEST, s_className,"manageSubsExpiration", "expireTimeMinutes=" + expireTimeMin);
     	}
        
       	// setExpires returns the lifetime the container actually granted; it is only logged, and
       	// the returned value is based on the requested minutes.
       	int sipSessionExpMin =sipSession.setExpires(expireTimeMin);
    	//the stored expiration time is one minute earlier than the container's
       	Long expTimeMillisec = new Long(System.currentTimeMillis() + (expireTimeMin-1)*60*1000);
       	sipSession.setAttribute("EXPIRATION_TIME", expTimeMillisec);    	
        if (s_logger.isLoggable(Level.FINER)){
            s_logger.log(Level.FINER, "manageSubsExpiration: SIP application session extended to: {0} min." , sipSessionExpMin);		
        }
        return expireTimeMin*60;
    }

    

    /**
     * Archives the SIP request under a new request id and sends the core a FETCH presence event
     * (type 5) with no status; onFetch later takes the request out by that id to build the NOTIFY.
     * Returns null only when there is no gateway session, in which case nothing is archived.
     * Otherwise it returns the id even when the extension vetoes the fetch, so callers can remove
     * the archived request.
     */
    private String prepareForFetch(GatewaySession gwSession, String sessionID, SipServletRequest sipReq) {

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className,
                    PREPARE_FOR_FETCH_METHOD_NAME,  "The RTC GW session ID is : " + sessionID);
        }
        if (gwSession == null ) {
            return null;
        }
        String requestID = gwSession.createRequestID();
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, PREPARE_FOR_FETCH_METHOD_NAME,
                    "Putting the request id {0} in the table", new Object[] { requestID });
        }


        //Push to the table a mapping between the transaction id to the request
        SIPCommonUtils.addRequestToArchive(gwSession, requestID, sipReq);
        
        //Get the originator and destination users. Currently not mapped by community.
        //They will be mapped further down the GW chain.
        UserImpl originUser = gwSession.getOriginatorUserDetails();
        UserImpl destUser = gwSession.getDestinationUserDetails();

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className,
                    PREPARE_FOR_FETCH_METHOD_NAME,
                    "creating FETCH PresenceEvent with values : newSessionId= {0} newRequestId= {1} fromUser= {2} toUser= {3}"
                        ,new Object[]{ sessionID, requestID, originUser, destUser});
        }

        //Build a PresenceEvent of type FETCH
        //When coming from SIP we have no user status
        PresenceEventImpl fetchEvent = new PresenceEventImpl( _presenceImp,
                5,
                sessionID, 
                requestID, 
                originUser,
                destUser,
                null); 

        //send the FETCH PresenceEvent to the core
        boolean fetch = _presenceImp.sipFetchExtension(sipReq, fetchEvent);
        if (fetch){
            SIPCommonUtils.setEvent(sipReq, fetchEvent);
            _gwCore.fetch(fetchEvent);

        }
        return requestID;

    }

    /**
     * Ends a subscription on an Expires 0 SUBSCRIBE. With no gateway session the subscriber gets
     * 500. Otherwise 200 OK is sent, the session manager drops the subscription, and the core is
     * told unless the extension vetoes.
     */
    private void handleInUnsubscribe(SipServletRequest req, String gwSessionId) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className,
                    PresenceSessionsInitiatedBySipServer.HANDLE_IN_UNSUBSCRIBE_METHOD_NAME,
                    "sessionID: " + gwSessionId);
        }
        GatewaySession gwSession = _sessionManager.getSession(gwSessionId);

        if (gwSession == null) {

            try {
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.logp(Level.FINEST, s_className,
                            HANDLE_IN_UNSUBSCRIBE_METHOD_NAME,
                            "Gateway session is NULL , can not process unsubscribe.");
                }
                req.createResponse(
                        SipServletResponse.SC_SERVER_INTERNAL_ERROR)
                        .send();
            } catch (IOException ex) {
                s_logger.logp(Level.SEVERE, s_className,
                        HANDLE_IN_UNSUBSCRIBE_METHOD_NAME, ex
                                .getLocalizedMessage());
            } catch (IllegalStateException ex) {
                s_logger.logp(Level.SEVERE, s_className,
                        HANDLE_IN_UNSUBSCRIBE_METHOD_NAME, ex
                                .getLocalizedMessage());
            }

        } else {
              
            // The event is built before the session manager drops the session because it needs a
            // new request id and the session's users.
            String requestID = gwSession.createRequestID();
            UserImpl fromUser = gwSession.getOriginatorUserDetails();
            UserImpl toUser = gwSession.getDestinationUserDetails();
            SubscriptionEventImpl eventToCore = new SubscriptionEventImpl(_presenceImp,
                    2, 
                    gwSessionId, 
                    requestID, 
                    fromUser, 
                    toUser);
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className,
                        HANDLE_IN_UNSUBSCRIBE_METHOD_NAME, "Putting the request id "
                        + requestID + " to the table");
            }

            SipServletResponse okMessage = req.createResponse(SipServletResponse.SC_OK);
            SIPCommonUtils.sendMessage(okMessage);
            //	remove the session from the Session's Manager.
            _sessionManager.unsubscribe(gwSessionId);
            sendUnSub2Core(req, eventToCore);
        }
    }
    

	/**
	 * Shared veto point for unsubscribes that come from SIP.
	 */
	private void sendUnSub2Core(SipServletRequest req,
			SubscriptionEventImpl eventToCore) {
		boolean notifyCore2unsubscribe =  _presenceImp.sipUnsubscribeExtension(req,eventToCore);
		if (notifyCore2unsubscribe) {
		    SIPCommonUtils.setEvent(req, eventToCore);
		    _gwCore.unsubscribe(eventToCore);
		}
	}

    


    ///////////////////
    //PRESENCE MODULE
    ///////////////////
    public void doSubscribe(SipServletRequest request) {

        // Entry point for SUBSCRIBE requests from the SIP side. Before routing, it checks the
        // transport, gives the keep-alive thread a chance to consume the request, and counts the
        // request when statistics are on.
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className,
                    "doSubscribe");
        }
        Community com = _ownerConnector.getCommunity();

        SipApplicationSession appSession =
            request.getApplicationSession();
        // The community name goes on the application session before the transport check, so it is
        // set even when the request is turned away.
        SIPCommonUtils.setCommunityNameInSession(appSession,_communityName); 
        // A false result ends processing; this method sends no response of its own.
        if (!SIPCommonUtils.handleTransportMismatch(request, com)) {
            return;
        }

        if (s_logger.isLoggable(Level.FINEST)) {
            String domain = SIPCommonUtils
                    .retrieveDomainFromRequest(request);
            s_logger.logp(Level.FINEST, s_className,
                    "doSubscribe",
                    "subscriben request received from domain : "
                            + domain);
        }

        // When the keep-alive thread exists and reports that this request shows a reconnected
        // community, the request is consumed there and is not treated as a subscription.
        if ((_presenceImp._keepAlivethread!=null) && _presenceImp._keepAlivethread.noticeIfCommReconnected((SipURI)request.getFrom().getURI(), request)) {
            return;
        }

        if (SIPStatCollector.isEnabled) {
            SIPStatCollector.GetInstance().processSubs2Core(request);
        }

        this.handleSubscription(request);
        return;

    }

    /**
     * Sends a body-less NOTIFY on each outbound subscription session of this community whose
     * application session carries SIP_SUBSCRIPTION_FLAG, and returns how many could not be
     * notified. A missing gateway or SIP session, a null NOTIFY, an encoding failure or a failed
     * send each add one; sessions without the flag are skipped and not counted. E.g. 5 ids, one
     * already gone and one failed send -> 2.
     */
    public int terminate(){
        if (s_logger.isLoggable(Level.FINER)){
            s_logger.entering(s_className, "terminate");
        }
        int errCnt=0;
        // go over all active sub sessions and send NOTIFY
        Set sessionIDs = _sessionManager.getOutboundSubscriptionSessionIDsForCommunity(_communityName);
        // No set means nothing to notify and no errors.
        if(sessionIDs==null){
            return 0;
        }
        for (Iterator i = sessionIDs.iterator(); i.hasNext();) {
            String sID = (String)i.next(); 
                    
            GatewaySession gwSession = _sessionManager.getSession(sID); 
            if(gwSession==null){
                //probably unsubscribed in the meantime
                errCnt++;
                continue;
             }
            SipSession sipSession = (SipSession) gwSession.getAttribute("SIP_SESSION" + _communityName);
            if (sipSession==null){
                //the session was removed already, must have unsubscribed
                errCnt++;
                continue;
            }
            
            Boolean subAttr= (Boolean)sipSession.getApplicationSession().getAttribute("SIP_SUBSCRIPTION_FLAG");
            if(subAttr==null || !subAttr.booleanValue()){
                //not an active subscription
                continue;
            }
            String body = null;
            boolean doGwNotify=false;
            SipServletRequest req=null;
            try {
                // false is the third-argument value that cancelSubscribe and
                // handleSIPSessionExpired also use for their terminating NOTIFYs.
                req =
                    SIPCommonUtils.createSIPNotifyRequest(sipSession,body,doGwNotify);
                if(req==null){
                 errCnt++;
                 continue;
                }
                // A failed send is counted, and the loop moves on either way.
                if(!SIPCommonUtils.sendMessage(req)){
                 errCnt++;                
            }
            } catch (UnsupportedEncodingException e) {
                errCnt++;
                continue;
            }
           
        }
        if (s_logger.isLoggable(Level.FINER)){
            s_logger.exiting(s_className, "terminate");
        }
        return errCnt;
    }



    ////////////////////////////////////////
    //Handling messages from GW CORE
    ///////////////////////////////////////
    public void notify(PresenceEventImpl event){
        // Turns a presence update from the core into a NOTIFY on the matching SIP subscription and
        // reports problems back through onNotify. Status 1 means SIP is not ready or the send
        // failed, status 2 that the extension vetoed, and status 7 that the SIP session is gone,
        // the NOTIFY could not be built, or the transaction died. Success is reported later from
        // the subscriber's response.
        if (s_logger.isLoggable(Level.FINER)){
            s_logger.entering(s_className, "notify");
        }
        SipSession sipSession=null;

        String sessionID = event.getSessionID();
        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        // The session manager is told of the notify before any check, so this happens even when no
        // NOTIFY is sent.
        _sessionManager.onNotify(sessionID, _communityName);
        // Stays true for an ordinary update; a fetch-only subscription passes false, the value
        // also used for terminating NOTIFYs.
        boolean fetchRequest = true; 
        try {
            if (!this.isSipServiceReady()){
                sipServiceIsNotReadyForNotify(event);
                return;
            }

            sipSession= gwSession==null ? null : (SipSession)gwSession.getAttribute("SIP_SESSION" + _communityName);
            if(sipSession==null){
                //the sip session object was removed (SIP disconnect handling), but in RTC GW, GatewaySesion stays. 
                if (s_logger.isLoggable(Level.FINER)){
                    s_logger.log(Level.FINER, "err.NativeSipPresenceImplementor.s9", new String[]{ sessionID, event.getOriginatorUser() });        			
                }

                event.setStatus(7);	
                _gwCore.onNotify(event);
                return;
            }else{
                Object fetchReq = sipSession.getAttribute(FETCH_REQUEST);
                // Fetch-only subscription: this NOTIFY is its only one, so the gateway
                // subscription ends now. The core is told only if the session manager still held
                // the session, and the NOTIFY below still goes out on the SIP session already
                // fetched.
                if(fetchReq!=null){
                 fetchRequest = false;
                 //    After this ONE fetch we don't need to keep this session
                 SubscriptionEventImpl  impl = new SubscriptionEventImpl(_presenceImp, 2, sessionID, gwSession.createRequestID() , gwSession.getOriginatorUserDetails(), gwSession.getDestinationUserDetails());
                 GatewaySession gws =_sessionManager.unsubscribe(sessionID);
                 if (gws!=null)
                     _gwCore.unsubscribe(impl);   
                }
            }
            // The core's status string becomes the NOTIFY body.
            String strBody = (String)event.getUserStatus();
            SipServletRequest req  =  
                SIPCommonUtils.createSIPNotifyRequest(sipSession, strBody, fetchRequest);    
                
            if(req==null){
                s_logger.log(Level.SEVERE, "notify request returned null:" + event);                
                notify2CoreSessionFailed(event, sipSession, gwSession);
                return;
            }
            boolean doNotifyCore = _presenceImp.coreNotifyExtension(event, req);
            notifySendingPermittedCheck(event, req, doNotifyCore);
        } catch (UnsupportedEncodingException ex) {
            s_logger.logp(Level.SEVERE, s_className, "notify", "", ex);
            notify2CoreSessionFailed(event, sipSession, gwSession);
        } catch (IllegalStateException ex) {
            // Transaction has died.
            s_logger.log(Level.SEVERE, "notify got IllegalStateException. SIP will not see the status change.");
            event.setStatus(7);
            _gwCore.onNotify(event);
        }
    }
    
	/**
	 * Used while the SIP service is not ready: reports status 1 with an empty reason to the core,
	 * counts a notify error when statistics are on, and builds no NOTIFY.
	 */
	private void sipServiceIsNotReadyForNotify(PresenceEventImpl event) {
		//Sip service may be in a starting state or you lost con to IMS and you are waiting to register
		event.setStatus(1,"");
        _gwCore.onNotify(event);			 
		if (SIPStatCollector.isEnabled) {
		    SIPStatCollector.GetInstance().processNotifyfromCoreErr(null);
		}
			
	}

    /**
     * When allowed, sends the NOTIFY and reports to the core only if sending fails (status 1).
     * When vetoed, reports status 2 to the core but still sends the NOTIFY, with its body replaced
     * by a "closed" PIDF document for the originator, so the subscriber sees the user as not
     * available instead of getting nothing.
     */
    private void notifySendingPermittedCheck(PresenceEventImpl event,
    		SipServletRequest req, boolean doNotifyCore)
            throws UnsupportedEncodingException {
        // handle success , fail or notSubscribed;
        
          if (doNotifyCore){
        	  if (SIPStatCollector.isEnabled) {
        	  	SIPStatCollector.GetInstance().processNotifyfromCore(req);
              }
            
            // handleResponseToNotify reads this event back from the NOTIFY to report the
            // subscriber's response to the core.
            SIPCommonUtils.setEvent(req, event);
            if (!SIPCommonUtils.sendMessage(req)){
            	event.setStatus(1, "Send unsuccessful");
                _gwCore.onNotify(event);
                
            }
          }else{
        	  event.setStatus(2, "");
              _gwCore.onNotify(event);
              
              String body = 
            PresenceDocSAXParser.createPresenceDocument(event.getOriginatorUser(), 
                                "closed",
                                false,
                                false,
                                "");
              // application/pidf+xml is the standard content type for PIDF presence documents.
              req.setContent(body,"application/pidf+xml");
              SIPCommonUtils.setEvent(req, event);
              SIPCommonUtils.sendMessage(req);
          }
    }
    
    /**
     * Reports status 7 to the core when a NOTIFY could not be built or encoded.
     */
    private void notify2CoreSessionFailed(PresenceEventImpl event, SipSession sipSession, GatewaySession gwSession) {
		// send onNotify event with status error to core.
		event.setStatus(7);
		_gwCore.onNotify(event);
	    
	    // cleanup ..., remove the sip session.
	    if (sipSession!=null){
	    	sipSession.removeAttribute("SIP_SESSION");
	    }
	}

    
    public void cancelSubscribe(PresenceEventImpl eventCopy){
        // An unknown session id only logs a warning in the overload called next.
        String sessionID = eventCopy.getSessionID();
        GatewaySession session = _sessionManager.getSession(sessionID);
        cancelSubscribe(eventCopy, session, sessionID);
    }


    
    /**
     * Sends a NOTIFY with the event's status as body, built with the false flag that
     * handleSIPSessionExpired uses for its terminated NOTIFY; sipNotifyTerminated decides whether
     * it is sent. For an event of type 8 the SIP link is dropped from the gateway session first,
     * so later lookups treat the SIP side as gone; onUnsubscribe passes type 2 and keeps the link.
     * Encoding and invalid-session failures are only logged.
     */
    private void cancelSubscribe(PresenceEventImpl ev, GatewaySession gwSession, String sessionId){
        SipSession sipSession;
        if (gwSession==null){
            if(s_logger.isLoggable(Level.WARNING)){
                s_logger.logp(Level.WARNING, s_className, "cancelSubscribe", "session {0} not found", new Object[]{sessionId});        	
            }
            return ;
        }            

        try {
            sipSession= (SipSession)gwSession.getAttribute("SIP_SESSION" + _communityName);
        	String strBody = (String)ev.getUserStatus();
            SipServletRequest req  =  
                SIPCommonUtils.createSIPNotifyRequest(sipSession, strBody, false) ;    
                
            if (req==null){
                s_logger.log(Level.WARNING, "sip session is null");
                return;
            }
      
            if (ev.getEventType()==8){	
            	
            	gwSession.removeAttribute("SIP_SESSION" + _communityName);		
            }

            boolean sendNotify = _presenceImp.sipNotifyTerminated(req);
            SIPCommonUtils.setEvent(req, ev);
            NativeSipPresenceImplementor.sendMessage(req, sendNotify);
            
            
        } catch (UnsupportedEncodingException ex) {
            //should never happen
            s_logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);        	
        } catch(IllegalStateException ex){
            s_logger.log(Level.WARNING, "warn.sipsession.wasinvalid", new String[]{" cancel subscribe "});        	
        }

    }



    /**
     * Invalidates the whole application session the response belongs to, ending the SIP side of
     * the subscription; an already invalid session is only logged.
     */
    private void cleanupSIPSessionForResponse(SipServletResponse response){
        try{
            response.getApplicationSession().invalidate();
        } catch (IllegalStateException ex) {
            s_logger.log(Level.SEVERE, "NativeSipPresenceImplementor#cleanupSIPSessionForResponse failed:"
                    + ex.getLocalizedMessage());
        }
    }

    /**
     * Stores the factory in the inherited field once the SIP service is up.
     */
    public void sipServiceIsReady(SipFactory sipFactory) {
        _sipFactory=sipFactory;
    }

    /**
     * Handles expiry of a subscription's application session in two rounds. The first call marks
     * it with EXTENDED_FOR_TERMINATION, extends it by one minute, tells the core to unsubscribe,
     * removes the gateway session and sends a terminated NOTIFY. The next expiry finds the marker
     * and returns, letting the container end the session.
     */
    void handleSIPSessionExpired(SipApplicationSessionEvent event, SipSession session, SipApplicationSession sipApp){
        if( sipApp.getAttribute(EXTENDED_FOR_TERMINATION)!=null){
            //the session was extended to get a chance to get to release on terminated, 
            //means : that very last timer can come for the session
            return; 
        }

        String sessionID= (String)session.getAttribute("SUBSCRIBE_GW_SESSION_ID");
        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        // Marker and extension are set before the id check, so even a session without a gateway id
        // gets one extra minute and is skipped on its next expiry.
        sipApp.setAttribute(EXTENDED_FOR_TERMINATION, Boolean.TRUE);
        sipApp.setExpires(1);
        
        if(sessionID==null){
            if(s_logger.isLoggable(Level.FINE)){
                s_logger.logp(Level.FINE, s_className, HANDLE_SIPSESSION_EXPIRED_METHOD_NAME,
                        "not a GW known session.maybe already expired twice. doing nothing:"
                                + session.getId());
            }
            return;
        }

        if (gwSession != null) {
        SubscriptionEventImpl eventNotify = new SubscriptionEventImpl(
                _presenceImp,
                2,
                gwSession.getSessionID(),
                gwSession.createRequestID(),
                gwSession.getOriginatorUserDetails(),
                gwSession.getDestinationUserDetails());

        _gwCore.unsubscribe(eventNotify);
        gwSession.removeAttribute("SIP_SESSION" + _communityName);
        _sessionManager.removeSession(gwSession);
        }
        
        //Send a Notify with terminated state.
        SipServletRequest req =null;
        try {
            req = SIPCommonUtils.createSIPNotifyRequest(session, null, false);
            if (req==null){
                return;
            }
            NativeSipPresenceImplementor.sendMessage(req, _presenceImp.sipNotifyTerminated(req));
            // Reached only when a NOTIFY could be built and the send step did not throw.
            _presenceImp.sipInSessionExpiredExtension(event);
        } catch(IOException ex){ 
            if (s_logger.isLoggable(Level.FINER)) {
                s_logger.log(Level.FINER, ex.getLocalizedMessage(), ex); 
            }
        }catch(IllegalStateException ex){
            s_logger.logp(Level.SEVERE, s_className, HANDLE_SIPSESSION_EXPIRED_METHOD_NAME, ex.getLocalizedMessage(), ex); 
        }
    }




    /**
     * Re-establishes a subscription for an application session holding a single SIP session. It
     * finds the gateway session under that SIP session's id, restores both attribute links, and
     * subscribes to the core again with the users stored on the gateway session.
     */
    public void handleInSessionReplicated(SipApplicationSession appSession) {
        //getting the sip session
        SipSession theOnlyOneSession = NativeSipPresenceImplementor.getTheOnlyOneSession(appSession);
        String id = theOnlyOneSession.getId();
        GatewaySession gwSession = _sessionManager.getSession(id);
        String requestID = gwSession.createRequestID();
        
        UserImpl originUser = gwSession.getOriginatorUserDetails();
        UserImpl destUser = gwSession.getDestinationUserDetails();

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, HANDLE_NEW_IN_SUBSCRIPTION_METHOD_NAME,
                    "The request id to put in the table is " + requestID);
        }
        
        gwSession.setAttribute("SIP_SESSION" + _communityName, theOnlyOneSession);
        // Restoring this id makes later SUBSCRIBEs on the dialog count as refreshes or
        // unsubscribes again.
        theOnlyOneSession.setAttribute("SUBSCRIBE_GW_SESSION_ID", id);

        SubscriptionEventImpl subsEvent = new SubscriptionEventImpl(
                _presenceImp,
                1,
                id,
                requestID,
                originUser,
                destUser); //same order as the original subscription
      
        // The extension gets null because no SIP request started this subscribe, and the event is
        // not attached to any request or archived.
        boolean doNotifyCore =  _presenceImp.sipSubscribeExtension(null, subsEvent);
        if(doNotifyCore){
            _gwCore.subscribe(subsEvent);
        }
        
    }




    /**
     * Sends a NOTIFY for each session the disconnected community originated. A null NOTIFY skips
     * only the current session.
     */
    private void changeUsers2Offline(ComConnectionEvent event) throws UnsupportedEncodingException, IOException {        
        
        List origSessions1 = event.getOrigSessions();
        if(origSessions1==null || origSessions1.isEmpty()){
            return;
        }
        if (s_logger.isLoggable(Level.FINEST)){
            s_logger.logp(Level.FINEST, s_className, "changeUsers2Offline", "Going over the loop of out sessions - sessions that Sip Community has issued - size = " + origSessions1.size());        	
        }
        for (int i = 0, size = origSessions1.size(); i < size; i++) {
            String sessionID = (String)origSessions1.get(i); 
            GatewaySession gwSession = _sessionManager.getSession(sessionID);           
            // A missing gateway session yields a null SIP session, which is passed on as is; the
            // null check below skips the entry if no request comes back.
            SipSession sipSession = gwSession==null ? null : (SipSession)gwSession.getAttribute("SIP_SESSION" + _communityName);
            SipServletRequest req=null;
            try{
                String strBody = null;
                // true is the flag notify uses for ordinary updates; the body is null.
                req = SIPCommonUtils.createSIPNotifyRequest(sipSession, strBody, true);
                if (req==null){
                    continue;
                }
                // The extension gets a null event because no core event exists for this NOTIFY.
                boolean doNotifyCore = _presenceImp.coreNotifyExtension(null, req);
                NativeSipPresenceImplementor.sendMessage(req,doNotifyCore);
            }catch(IllegalStateException ex){
                s_logger.log(Level.SEVERE, "notification send failure.", ex);
                continue;
            }
        }
    }


    ///////////////////
    //PRESENCE MODULE
    ///////////////////
    
    private void handleResponseToNotify(SipServletResponse response, int statusCode, SipServletRequest sipReq) {

        //If this response came as the answer to a resubscribe grace fetch, do nothing
        if (sipReq.getAttribute(RESUBSCRIBE_FETCH) != null) {
            // Responses to NOTIFYs sent from onFetch are neither reported to the core nor used for
            // cleanup.
            return;
        }
        
        // A NOTIFY whose Subscription-State header contains "terminated;" (e.g.
        // "terminated;reason=timeout") ends the SIP side. A bare "terminated" without a parameter
        // does not match and goes on to the event handling below.
        String  subStateHeader = sipReq.getHeader("Subscription-State");
        if ((subStateHeader != null) && (subStateHeader.indexOf("terminated;") >= 0)){
//           subscription terminated
            cleanupSIPSessionForResponse(response);
            return;
        }
        
        // The event attached when the NOTIFY was sent carries the result back. Without one, the
        // application session is invalidated. With one, the SIP response is mapped to a gateway
        // status and reported to the core if the extension allows, and a 481 (SC_CALL_LEG_DONE)
        // also ends both the SIP and gateway subscriptions.
        PresenceEventImpl ev = (PresenceEventImpl)SIPCommonUtils.getEvent(sipReq);
        if (ev == null){
            s_logger.log(Level.SEVERE,
                    "err.NativeSipPresenceImplementor.s5", new String[] { response.getCallId(),"" }  );
            //The subscriber is there, but gateway session is missing. 
            cleanupSIPSessionForResponse(response);
        }else{
            //pull the right status from the table
            //					 based on the response
            ev.setEventStatus(SIPCommonUtils.getGwStatus(response) , response.getReasonPhrase());
            boolean doNotifyCore = _presenceImp.sipNotifyResponseExtension(response, ev);
            if(doNotifyCore){
                _gwCore.onNotify(ev);
                if (statusCode == SipServletResponse.SC_CALL_LEG_DONE) {
                    cleanupSIPSessionForResponse(response);
                    unsubscribeDueTo481Res(ev);
                }
            }
        }
    }
    


	/**
	 * Drops the gateway subscription and, only if the session manager still held it, sends the
	 * core an unsubscribe built from the notify event's users and source; a null result means
	 * another path removed it already.
	 */
	private void unsubscribeDueTo481Res(PresenceEventImpl ev) {
	    if (s_logger.isLoggable(Level.FINER)){
            s_logger.entering(s_className, "unsubscribeDueTo481Res" );
        }
        String sessionID = ev.getSessionID();
        GatewaySession gwSession = _sessionManager.unsubscribe(sessionID);
	    //call core onUnsubscribe
	    if(gwSession==null){
            // it maybe was removed by some other path
            return;
        }

	    SubscriptionEventImpl eventSubs = new SubscriptionEventImpl((PresenceService) ev.getSource(),
		    	2,
			    sessionID,
			    gwSession.createRequestID(),
			    ev.getOriginatorUserDetails(),
			    ev.getDestinationUserDetails());
	
	    _gwCore.unsubscribe(eventSubs);
	}


    
    /**
     * Statistics see every NOTIFY response; a 415 (unsupported media type) is only logged, and all
     * other codes go to handleResponseToNotify.
     */
    public void doResponseToNotify(SipServletResponse response,SipServletRequest sipReq, int statusCode) {

        // See if this is a 415 error response.
        SIPStatCollector.statCollectorForNotify(response);
        if (statusCode == SipServletResponse.SC_UNSUPPORTED_MEDIA_TYPE) {
            s_logger.log(Level.WARNING, "warn.presencemode.415", new String[] {Integer.toString(response.getStatus())});
        } else {
            handleResponseToNotify(response, statusCode, sipReq);
        }
    }
    
    /**
     * For a final failure status (300 and above) removes both links between SIP session and
     * gateway session, so neither finds the other afterwards; lower statuses change nothing. An
     * already invalidated SIP session is logged, and the gateway side is still unlinked.
     */
    private void removeSessionOnError(GatewaySession gwSession, int statusCode){
        if (statusCode>=300){
            SipSession sipSessionInternal = (SipSession)gwSession.getAttribute("SIP_SESSION" + _communityName);
            if (sipSessionInternal!=null){	
                try {
                    sipSessionInternal.removeAttribute("SUBSCRIBE_GW_SESSION_ID");
                }catch(IllegalStateException ex){
                    //the session was invalidated
                    s_logger.logp(Level.WARNING, s_className, "removeSessionOnError", "SIP session was already invalidated");
                }
                gwSession.removeAttribute("SIP_SESSION" + _communityName);
            }
        }
    }

    public void onSubscribe(SubscriptionEventImpl event){
        //NOTE - using gwSession maybe NULL!!!
        if (s_logger.isLoggable(Level.FINER)){
            s_logger.entering(s_className, "onSubscribe" );
        }
        // Core's answer to a subscribe. User details on the gateway session are replaced by
        // repository lookups from the event's user ids and community names. Then the archived
        // SUBSCRIBE ("firstRequest" for new subscriptions) is taken out and answered; status 0 is
        // success and any other value is a failure.
        String sessionID = event.getSessionID();
        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        if (gwSession==null){
            //can't correlate to sip session.
            //leave the sip session to expire
            return;
        }
        
        UserImpl userOriginator = _userRepository.getUser(event.getOriginatorUser(),event.getOriginatorCommunityName());
    	UserImpl userDest       = _userRepository.getUser(event.getDestinationUser(),event.getDestinationCommunityName());
        gwSession.setOriginatorUserDetails(userOriginator);
        gwSession.setDestinationUserDetails(userDest);
        SipServletRequest clientRequest = SIPCommonUtils.removeRequestFromArchive(gwSession,event.getRequestID());
        
        int status = event.getStatus();
        if( status!= 0){
            handleOnSubscribeFailure(event,clientRequest,gwSession,status);
            return;
        }
        handleOnSubscribeSuccess(event,clientRequest,gwSession);
        
    }
    
    /**
     * Rejects the original SUBSCRIBE with the SIP status mapped from the gateway status, plus a
     * Reason header. The gateway session is removed first, so it is gone even when no archived
     * request is left to answer.
     */
    private void handleOnSubscribeFailure(SubscriptionEventImpl event,
                                          SipServletRequest clientRequest,
                                          GatewaySession gwSession,
                                          int status) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className,
                    "handleOnSubscribeFailure");    	
        }
        int sipStatus = SIPCommonUtils.getSipStatus(status);
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className,
                    "handleOnSubscribeFailure", "The request that was removed is "
                    + event.getRequestID());
        }
        _sessionManager.removeSession(gwSession);
        if (clientRequest == null) {
            s_logger.logp(Level.SEVERE, s_className,
                    "handleOnSubscribeFailure", "err.NativeSipPresenceImplementor.s2",event);
            return;
        }

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className,
                    "handleOnSubscribeFailure",
                    "returning status:"
                            + sipStatus);
        }
        try {

            SipServletResponse sipResp =
                clientRequest.createResponse(sipStatus);
            if (sipResp==null){
                return;            	
            }
            SIPCommonUtils.addReasonHdrOnError(sipResp, status);
            // Missing expiry (-1) becomes 3600 and anything under 120 is raised to 120: 0 -> 120,
            // 60 -> 120, 300 -> 300.
            int expTimeDefault = eventPackageExpirationDefault(clientRequest.getExpires());
            if(expTimeDefault<MIN_SUB_EXP_HDR){
                expTimeDefault=MIN_SUB_EXP_HDR;
            }
            sipResp.setExpires(expTimeDefault);
            boolean sent = _presenceImp.coreOnSubscribeExtension(event,sipResp);
            // Unlinking runs whether or not the extension lets the response go out, and it acts
            // only for statuses of 300 and above.
            removeSessionOnError(gwSession,sipStatus);
            if (sent){
                if (SIPStatCollector.isEnabled) {
                    SIPStatCollector.GetInstance().processSubs2Core(sipResp);
                }
                SIPCommonUtils.sendMessage(sipResp);
            }
        } catch (IllegalStateException ex) {
            if (SIPStatCollector.isEnabled) {
                SIPStatCollector.GetInstance().processSubs2CoreErr(clientRequest);
            }
            s_logger.logp(Level.SEVERE, s_className,
                    "handleOnSubscribeFailure", "err.pagemode.sipIllegal",
                    new String[] {(clientRequest.getFrom().getURI()).toString(),
                            Integer.toString(sipStatus),
                            ex.getLocalizedMessage()});
        }
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className,
                    "handleOnSubscribeFailure");
        }
    }

    
    /**
     * Answers the SUBSCRIBE with 200 OK after setting the application-session lifetime. Without an
     * archived request the subscription is torn down in full. If creating or sending the response
     * throws IllegalStateException, the gateway session is marked SIP_TRANSACTION_HAS_DIED and
     * torn down.
     */
    private void handleOnSubscribeSuccess(SubscriptionEventImpl event,
            SipServletRequest clientRequest,
            GatewaySession gwSession) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className,
            "handleOnSubscribeSuccess");    	
        }

        if (clientRequest==null){
             subscriptionFailureCleanup(gwSession);
             return;
        }

        SipApplicationSession sipSession = clientRequest.getApplicationSession();
        manageSubsExpiration(sipSession, clientRequest.getExpires());
        //straight 200 Ok
        int  sipStatus = SipServletResponse.SC_OK; 
        if(s_logger.isLoggable(Level.FINEST)){
            s_logger.logp(Level.FINEST, s_className, "handleOnSubscribeSuccess", "returning status:" + sipStatus );        	
        }


        try {
            SipServletResponse response = clientRequest.createResponse(sipStatus);
            if(response==null){
                return;
            }

            // -1 becomes 3600, 0 is kept so a fetch is answered with Expires 0, and other values
            // under 120 are raised to 120. A 3600 request is answered with 3600, while the
            // application session above was given 61 minutes.
            int expTimeDefault = eventPackageExpirationDefault(clientRequest.getExpires());
            //Special case - allow 0
            if((expTimeDefault<MIN_SUB_EXP_HDR)&&(expTimeDefault!=0)){
                expTimeDefault=MIN_SUB_EXP_HDR;
            }
            response.setExpires(expTimeDefault);
            
            boolean sent =  _presenceImp.coreOnSubscribeExtension(event,response);
            if (sent){
                if (SIPStatCollector.isEnabled) {
                    SIPStatCollector.GetInstance().processSubs2Core(response);
                }
                SIPCommonUtils.sendMessage(response);
            }
        } catch (IllegalStateException ex) {
            if(s_logger.isLoggable(Level.FINE)){
                s_logger.logp(Level.FINE, s_className, "handleOnSubscribeSuccess", 
                        "Transaction from {0} has died. We got IllegalState Exception with message {1}",
                        new String[] {(clientRequest.getFrom().getURI()).toString(),  ex.getLocalizedMessage()});        		
            }
            gwSession.setAttribute(SIP_TRANSACTION_HAS_DIED, Boolean.TRUE);
            //Do full clean up of the associated resources..
            subscriptionFailureCleanup(gwSession);
        }
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className,
            "handleOnSubscribeSuccess");
        }
    }



	/**
	 * Full teardown of one subscription: an unsubscribe event to the core, removal of the SIP link
	 * with invalidation of its application session, then removal from the session manager. The
	 * value returned by removeAttribute is used as the SIP session. An IllegalStateException from
	 * invalidate means the session was already invalid and is logged only at FINEST.
	 */
	private void subscriptionFailureCleanup(GatewaySession gwSession) {	
		SubscriptionEventImpl ev = new SubscriptionEventImpl(_presenceImp, 
                2 , 
                gwSession.getSessionID(), 
                gwSession.createRequestID(), 
                gwSession.getOriginatorUserDetails(), 
                gwSession.getDestinationUserDetails());
		_gwCore.unsubscribe(ev);
		SipSession sipSessionInternal = (SipSession)gwSession.removeAttribute("SIP_SESSION" + _communityName);
		if (sipSessionInternal!=null){			
			try{
				sipSessionInternal.getApplicationSession().invalidate();
			}catch (IllegalStateException ex) {
				//expected
                if (s_logger.isLoggable(Level.FINEST)){
                    s_logger.logp(Level.FINEST, s_className, "subscriptionFailureCleanup", "failed to invalidate session. got IllegalStateException");        				
                }					    				
			}
		}
		_sessionManager.removeSession(gwSession);
		
	}

    

    
   


    /**
     * Only -1, the getExpires result for a missing header, is replaced by 3600; every other value,
     * including 0 and other negatives, is returned unchanged, and callers apply the
     * MIN_SUB_EXP_HDR floor.
     */
    private int eventPackageExpirationDefault(int expTimeStart){
        int expirationTime = expTimeStart;
        
        //-1 means no expiration was given: use the default
        if(expirationTime==-1){
            expirationTime=DEFAULT_SIP_SUB_EXPIRE_SEC;
        }
        return expirationTime;
    }


    /**
     * Only traces entry and exit; nothing else is done when a community connects.
     */
    public void communityConnected(ComConnectionEvent  event) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "communityConnected");
        }

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "communityConnected");
        }
    }

    /**
     * Ignores disconnects whose source is this connector's own presence implementor. For any other
     * community, NOTIFYs go out on the sessions it originated through changeUsers2Offline.
     * Encoding and I/O failures end that loop and are logged as warnings.
     */
    public void communityDisconnected(ComConnectionEvent event) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "communityDisconnected");
        }
        try{
        	if(event.getSource()!=_presenceImp){
        		if (s_logger.isLoggable(Level.FINEST)){
        			s_logger.logp(Level.FINEST, s_className, "communityDisconnected",
        			"Looping over the out sessions - sessions that sip got from out side");        	
        		}
        		changeUsers2Offline(event);        		
        	}

        }catch (UnsupportedEncodingException e){
            //this should never occur as there is always a viable list of encodings
            s_logger.logp(Level.WARNING, s_className, "communityDisconnected", "UnsupportedEncodingException");        	
        }catch (IOException e) {
            s_logger.logp(Level.WARNING, s_className, "communityDisconnected", "UnsupportedEncodingException");        	
        }
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "communityDisconnected");
        }
    }

    /**
     * Core-initiated end of a subscription. Every path that finds a gateway session updates the
     * session manager through onUnsubscribe. No NOTIFY goes out when the SIP transaction died, the
     * SIP link is gone, or the subscription is fetch-only; in the fetch-only case the application
     * session is invalidated. Otherwise a "closed" PIDF document is sent as a terminating NOTIFY
     * through cancelSubscribe before that update.
     */
    public void onUnsubscribe(SubscriptionEventImpl eventSubs) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "onUnsubscribe");
        }
        String sessionID = eventSubs.getSessionID();
        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        
        if (gwSession==null){        	
            return;
        }
        if (gwSession.getAttribute(SIP_TRANSACTION_HAS_DIED)!=null){
            _sessionManager.onUnsubscribe(sessionID, _communityName);
            return;
        }


        SipSession sipSession= (SipSession)gwSession.getAttribute("SIP_SESSION" + _communityName);
        if(sipSession==null){
            _sessionManager.onUnsubscribe(sessionID, _communityName);
            return;
        }
        
        if(sipSession.getAttribute(FETCH_REQUEST)!=null){
            _sessionManager.onUnsubscribe(sessionID, _communityName);
            sipSession.getApplicationSession().invalidate();
            return;
        	
        }
        UserImpl userOriginator = eventSubs.getOriginatorUserDetails();
        UserImpl userDest = eventSubs.getDestinationUserDetails();

        // The document is built for the destination user taken from the event's user details, not
        // from the gateway session.
        String body = PresenceDocSAXParser.createPresenceDocument(userDest.getUserId(), 
                                                                  "closed",
                                                                  false,
                                                                  false,
                                                                  "");
        PresenceEventImpl event = new PresenceEventImpl(_presenceImp, 
                2 , 
                sessionID, 
                gwSession.createRequestID(), 
                userOriginator, 
                userDest,
                body); 

        cancelSubscribe(event, gwSession, sessionID);
        _sessionManager.onUnsubscribe(sessionID, _communityName);
    }



    ////////////////////////////////////////
    //Handling messages from GW CORE - onFetch
    ///////////////////////////////////////

    public void onFetch(PresenceEventImpl event) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "onFetch");
        }
        // Core's answer to a FETCH made by prepareForFetch: the archived request is taken out by
        // the event's request id, and a NOTIFY is sent on that request's SIP session.
        String sessionID = event.getSessionID();
        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        String requestID = event.getRequestID();
        SipServletRequest clientRequest =
            SIPCommonUtils.removeRequestFromArchive(gwSession,requestID);
        
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className,
                    "onFetch", "The request that was removed is "
                            + requestID);
        }
        if (clientRequest == null) {
            s_logger.logp(Level.SEVERE, s_className,
                    "onFetch", "err.NativeSipPresenceImplementor.s2",event);
            return;
        }
    	
        int status = event.getStatus();
        if (s_logger.isLoggable(Level.FINEST)) {
            int sipStatus = SIPCommonUtils.getSipStatus(status);
            s_logger.logp(Level.FINEST, s_className,
                    "onFetch", "returning status:"
                            + sipStatus);
        }

        try {
            boolean fetchRequest = true;
            SipServletRequest req = null;
            String body = null;
            // A failed fetch (status other than 0) sends a "closed" PIDF document for the To user
            // of the original request, with the false flag used for terminating NOTIFYs, and
            // stores that body on the event. Status 0 sends the core's status as body with true.
            if (status != 0) {
                fetchRequest = false;
                String fromUser = SIPCommonUtils.getToUserEmail(clientRequest);
                body = PresenceDocSAXParser.createPresenceDocument(fromUser,
                                                                   "closed",
                                                                   false,
                                                                   false,
                                                                   "");
                event.setUserStatus(body);
                
            }else{
				body = (String)event.getUserStatus();
			}
            req =  SIPCommonUtils.createSIPNotifyRequest(clientRequest.getSession(), body, fetchRequest) ;    
                
			if (req == null) {
				return;
			}
            boolean doNotifyCore = _presenceImp.coreOnFetchNotifyExtension(event, req);
            

            // Marks the NOTIFY so handleResponseToNotify ignores its response; the marker and the
            // event are set even when the extension vetoes sending.
            req.setAttribute(RESUBSCRIBE_FETCH, Boolean.TRUE);
            SIPCommonUtils.setEvent(req, event);

            if (doNotifyCore) {
                SIPCommonUtils.sendMessage(req);
            }

        } catch (IOException ex) {
            s_logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
        } catch (IllegalStateException ex) {
            // Stays -1 when statistics are off, which makes the log message use the gateway status
            // description instead of a response time.
            long duration = -1;
            if (SIPStatCollector.isEnabled) {
                duration = SIPStatCollector.GetInstance().processSubs2CoreErr(clientRequest);
            }
            String respCodeStr = getStatusForOnFetchErrorMessage(status,
                    duration);
            s_logger.logp(
                    Level.SEVERE,
                    s_className,
                    "onFetch",
                    "err.pagemode.sipIllegal",
                    new String[]{ clientRequest.toString(),
                            respCodeStr,
                            ex.getLocalizedMessage()});
            ex.printStackTrace();
        }
    }
        
    /**
     * A negative duration gives the description of the gateway status code; otherwise the response
     * time is given, e.g. duration 250 -> "response time(ms):250".
     */
    private static String getStatusForOnFetchErrorMessage(int status,
            long duration) {

        String theStr = null;
        if (duration < 0) {
            theStr = GatewayReturnCodeMessages.getInstance().getGwDesc(status);
        } else {
            theStr = "response time(ms):" + Long.toString(duration);
        }

        return theStr;
    }




}
