package com.ibm.rtc.gateway.nativesip;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.dto.interfaces.ConnectionType;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.sip.BaseSipConnector;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;

public class SIPKeepAliveThread {
    private static final String CREATE_SUBSCRIBE_REQUEST_FOR_SIGNAL_METHOD_NAME = "createSubscribeRequestForSignal";
    private static final String HANDLE_SIPPORT_CLOSED_METHOD_NAME               = "handleSIPportClosed";
    private static final String HANDLE_SIPPORT_IS_OPEN_METHOD_NAME              = "handleSIPPortIsOpen";
    private static final String SEND_SIGNAL_METHOD_NAME                         = "sendSignal";
    private static       String s_className                                      = SIPKeepAliveThread.class.getName();
    // logger backed by a resource bundle for NLS translation
    private final static Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(SIPKeepAliveThread.class));

    private static final String NUM_OF_CON_TIME                 = "numOfConTime";
    private static final String NUM_OF_DISCON_TIME              = "numOfDisconTime";
    private static final Integer THE_ONE                        = 1;
    private static final String SIGNAL_REQUEST_ID           = "signalRequestId";
    private static final String SIGNAL_SESSION_ID           = "signalSessionId";
    private static final String SIGNAL_TO_USER              = "signalToUser";
    private static final String SIGNAL_FROM_USER            = "signalFromUser";
    private static final String SIGNAL_DEST_COM             = "signalCommunityName";
    private static final String RTCGWSERVER_SIGNAL_USER_TO  = "RTCGWServerSignalUserTo@";
    private final static String KEEP_ALIVE_FROM_URI         = "RTCGWServerSignalUserFrom@RTCGWServer.com";
    private static final Integer ALLOWED_NUM_OF_DISCONNECT  = 1;
    private static final int allowed_num_of_disconnect      = ALLOWED_NUM_OF_DISCONNECT;
    // number of extra connect responses required before the community gets the connected status
    private static final int NUM_OF_TIME_BEFORE_CONNECTING  = 1;
    static final String CLEARING_HOUSE_FAKED_DOMAIN         = "ClearingHouse.com";
    static final String IS_CLEARING_HOUSE                   = "isClearingHouse";
    private boolean  _communityConnected    = false;
    //_timeBetweenKeepAlive - the time between keep alive messages (in seconds)
    protected int _timeBetweenKeepAlive     = 60;
    private final SipFactory    _sipFactory;
    protected Map<String, Community> _requestIds = new Hashtable<String, Community>();
    private final BaseSipConnector _connector;
    protected CoreManager _gwCore = CoreManager.getInstance();
    static GwUtil _gwUtil = GwUtil.getInstance();

    /**
     * @param factory
     * @param connector
     */
    public SIPKeepAliveThread(SipFactory factory, BaseSipConnector connector) {
        _sipFactory     = factory;
        _connector      = connector;
    }

    /**
     * Handle the case when we see that the SIP port is closed
     * @param sas
     * @param communityName
     */
    void handleSIPportClosed(SipApplicationSession sas, String communityName){
        /* the _communityConnected seems to be really not connected */
        if(s_logger.isLoggable(Level.FINEST)){
            s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_CLOSED_METHOD_NAME, "The response is from the container - This means that the community is not connected");
        }
        // When already disconnected, failures change no counters, so NUM_OF_DISCON_TIME only
        // exists while the community is considered connected.
        if(this.isConnected()){
            if(s_logger.isLoggable(Level.FINEST)){
                s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_CLOSED_METHOD_NAME, "The community is still connected.");
            }
            Integer numOfDisconTime = (Integer) sas.getAttribute(NUM_OF_DISCON_TIME);
            /* the _communityConnected seems to be connected */
            /* let's check the time we are moving to the disconnected state */
            if(numOfDisconTime == null){
                sas.setAttribute(NUM_OF_DISCON_TIME, ALLOWED_NUM_OF_DISCONNECT);
                if(s_logger.isLoggable(Level.FINEST)){
                    s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_CLOSED_METHOD_NAME, "This is the first time this server got disconnected status");
                }
                return;
            }
            
            //not yet disconnected enough times to assume the community is down.
            if (numOfDisconTime > 0) {
                if (s_logger.isLoggable(Level.FINEST)) {
                    // Ordinal of this failure for the log. With allowed 1 and a stored counter of
                    // 1 this gives 1, though it is the second failure seen overall.
                    final int CONNECTION_OCCURENCE = allowed_num_of_disconnect - numOfDisconTime + 1;
                    s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_CLOSED_METHOD_NAME,
                                  "This is the " + CONNECTION_OCCURENCE + " time this server got disconnected status");
                }
                numOfDisconTime--;
                sas.setAttribute(NUM_OF_DISCON_TIME, numOfDisconTime);
            }
            else {
                //we hit the limit, mark the community as disconnected
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_CLOSED_METHOD_NAME, "This time we know the community is disconnected ");
                }
                // The flag is cleared before the core is notified, so isConnected() already
                // reports false to anything the core runs during the notification.
                this._communityConnected = false;
                sas.removeAttribute(NUM_OF_DISCON_TIME);
                this._gwCore.communityDisconnected(communityName);
            }
            //we got a disconnect so clear out the connected counter
            sas.removeAttribute(NUM_OF_CON_TIME);
        }
    }

    /**
     * @param responseCode
     * @param sas
     * @param communityFromSignal
     * @param communityName
     */
    void handleSIPPortIsOpen(int responseCode, SipApplicationSession sas,Community communityFromSignal,String communityName){
        if(s_logger.isLoggable(Level.FINEST)){
s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_IS_OPEN_METHOD_NAME, "The response is from the community server - {0} community: {1} communityFromSignal {2}", new Object[] {responseCode, communityName, communityFromSignal});
        }
        if(communityFromSignal != null){
            /* now we need to know from which signal session we got response if this is from */
            /* the signal event */
            if(s_logger.isLoggable(Level.FINEST)){
                s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_IS_OPEN_METHOD_NAME, "The response is from signal event."+
                             "The community "+communityName+" is now disconnected");                            
            } // end if statement    
            /* the community is connected but we need to make sure about this */
            /* removing the disconnect counter */
            sas.removeAttribute(NUM_OF_DISCON_TIME);
            // Even when already connected, every good response keeps the connect counter moving,
            // and any good response resets the disconnect countdown.
            Integer numOfConTime = (Integer) sas.getAttribute(NUM_OF_CON_TIME);
            // With NUM_OF_TIME_BEFORE_CONNECTING at 1, the first good response stores 1 and
            // returns, and the second reaches the else branch. At least two consecutive good
            // responses are required before connecting.
            if(numOfConTime == null){
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_IS_OPEN_METHOD_NAME, "This is the first time the community got connect response "+
                    "waiting for the second");
                }
                sas.setAttribute(NUM_OF_CON_TIME, THE_ONE);
                return;
            }
            //we have not yet reached the required number of connect responses to mark it as connected
            if (numOfConTime < (NUM_OF_TIME_BEFORE_CONNECTING)) {
                numOfConTime = numOfConTime + 1;
                sas.setAttribute(NUM_OF_CON_TIME, numOfConTime);
                if (s_logger.isLoggable(Level.FINEST)) {
                    final Object[] MSG_PARAMS = new Object[] {numOfConTime - 1, communityName, NUM_OF_TIME_BEFORE_CONNECTING};
                    s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_IS_OPEN_METHOD_NAME,
                                  "We received {0} messages indicating the community:{1} but we require at least: {2} before declaring it is really up",
                                  MSG_PARAMS);
                }
            }
            else {
                //we collected enough  happy responses to declare the community healthy.
                if (s_logger.isLoggable(Level.FINEST)) {
                    final Object[] MSG_PARAMS = new Object[] {numOfConTime, communityName};
                    s_logger.logp(Level.FINEST, s_className, HANDLE_SIPPORT_IS_OPEN_METHOD_NAME,
                                  "We received {0} good messages. assuming the community: {1} is up. sending community connected event.",
                                  MSG_PARAMS);
                }
                // The guard stops the core from getting repeated connected events on every later
                // good response, because the counter is never cleared while the port stays open.
                if(!this.isConnected()) {
                    connectCommunity(communityName);
                }
            }
        }
    }

    /**
     * @param communityName 
     */
    private void  connectCommunity(String communityName){
            // The flag is set before the core is notified, so callbacks that query isConnected()
            // during communityConnected already see true.
            this._communityConnected = true;
            this._gwCore.communityConnected(communityName);
    }

    /**
     * 1. create the session
     * 2. create the request with part of its parameters (timeout and user details)
     * 3. send the request (the signal)
     */
    public void sendSignal(){
        Community community = _connector.getCommunity();
        if(s_logger.isLoggable(Level.FINER)) {
final Object[] MSG_PARMS = new Object[] {community};
s_logger.entering(s_className, SEND_SIGNAL_METHOD_NAME, MSG_PARMS);
        }
	String user = "";
	String comAddress;
        /* create the applicative session */
        SipApplicationSession appSession = _sipFactory.createApplicationSession();
        
        // A clearing house has no real domain, so a fixed placeholder domain is used. The
        // Community is stored in the session so that createSubscribeRequestForSignal can read it
        // back instead of looking the name up in configuration.
        if (community.isClearingHouse()) {
            comAddress = CLEARING_HOUSE_FAKED_DOMAIN;
            appSession.setAttribute(IS_CLEARING_HOUSE, community);
        }
        else {
            /* creating a keep-alive / signal message to the community */
            Collection<String> domains = community.getDomains();
            // Without a domain no To address can be built, so no signal is sent at all and the
            // connection state is left unchanged for this round.
            if (domains == null || domains.isEmpty()) {
                s_logger.log(Level.WARNING, "warn.presence.signal", new String[] {community.getName()});
                return;
            }
            // The order of the collection decides which domain is probed. Only the first element
            // is used.
            comAddress = (String) domains.toArray()[0];//we need only one domain to send the signal for each community
        }
	// The session id and the request id are separate unique ids. Both are stored in the
	// application session so that reSendKeepAlive can rebuild an identical request later.
	String signalSession = _gwUtil.getUniqueID();
	String signalRequest = _gwUtil.getUniqueID();
	/* the map of the request between  the ID and the community */
                        
        synchronized (_requestIds) {
            // The request id was just generated, so a collision is not expected. The check only
            // prevents overwriting an existing mapping.
            if (!_requestIds.containsKey(signalRequest)) {
                if(s_logger.isLoggable(Level.FINEST)){
                    s_logger.logp(Level.FINEST, s_className, SEND_SIGNAL_METHOD_NAME,
                                  "The requests list does not contain " + signalRequest);
                } // end if statement
                // The community is fetched again from the connector rather than reusing the local
                // variable. The map entry has no removal shown here, so it lasts for the life of
                // this object.
                _requestIds.put(signalRequest, _connector.getCommunity());
            } // end if statement
        }
        String communityName = community.getName();
        SIPCommonUtils.setCommunityNameInSession(appSession, communityName);
	// The session attributes set here are the only source reSendKeepAlive uses to recreate the
	// request, so their keys must stay the same in both methods.
	appSession.setAttribute("isSignalApplication", Boolean.TRUE);
	appSession.setAttribute(SIGNAL_SESSION_ID, signalSession);
	   
	/* setup the To parameters */
	appSession.setAttribute(SIGNAL_REQUEST_ID, signalRequest);
	   
	StringBuffer userToStrBuf = new StringBuffer();
	user = userToStrBuf.append(RTCGWSERVER_SIGNAL_USER_TO).append(comAddress).toString();
        
        /* in this case the community address is a Domain address */
	appSession.setAttribute(SIGNAL_TO_USER, user);
	appSession.setAttribute(SIGNAL_FROM_USER, KEEP_ALIVE_FROM_URI);	   

	appSession.setAttribute(SIGNAL_DEST_COM, communityName);	   

	/* create the request instance */
	SipServletRequest signalReq = createSubscribeRequestForSignal(communityName, user,KEEP_ALIVE_FROM_URI,
                                                                      signalSession, signalRequest,appSession,_timeBetweenKeepAlive);

	// Add 'Event: presence' header field to the request
	SIPCommonUtils.addPresenceEventHeader(signalReq);
	   
	/* send the SUBSCRIBE request for the signal */
	SIPCommonUtils.sendMessage(signalReq);
    }

    /**
     * @param communityName
     * @param toAdd
     * @param fromAdd
     * @param signalSession
     * @param signalRequest
     * @param appSession
     * @param timeBetweenKeepAlive
     * @return the SUBSCRIBE request for the signal
     */
    private SipServletRequest createSubscribeRequestForSignal(String communityName, String toAdd, String fromAdd,
                                                              String signalSession, String signalRequest,
                                                              SipApplicationSession appSession, int timeBetweenKeepAlive){
        if (s_logger.isLoggable(Level.FINER)) {
final Object[] MSG_PARMS = new Object[] {toAdd, fromAdd, signalSession, signalRequest, appSession, timeBetweenKeepAlive};
s_logger.entering(s_className, CREATE_SUBSCRIBE_REQUEST_FOR_SIGNAL_METHOD_NAME, MSG_PARMS);
        }	
	// SipApplicationSession.setExpires takes minutes while the field holds seconds, so 60 seconds
	// becomes 1 minute. Values under 60 truncate to 0.
	appSession.setExpires(timeBetweenKeepAlive/60);
        // The application session is reused on resend, so old SIP sessions are invalidated before
        // the new SUBSCRIBE dialog is created.
        invalidateAllSipSessions(appSession);
        SipServletRequest req;
        SipURI toSipUri = SIPCommonUtils.createURIFromEmail(_sipFactory, toAdd);
        SipURI fromSipUri = SIPCommonUtils.createURIFromEmail(_sipFactory, fromAdd);
        // A non-null value here means a clearing house. Otherwise the community must exist in
        // configuration, or the getConnection call below fails.
        Community community = (Community)appSession.getAttribute(IS_CLEARING_HOUSE);
        if (community == null) {
            ConfigurationManager configMgr = _gwCore.getConfigurationManager();
            community = configMgr.getCommunity(communityName);
        }
        RTCServer connection = (RTCServer) community.getConnection();
        boolean isClearingHouse = community.isClearingHouse();
        ConnectionType connectionType = connection.getConnectionType();
        // A request URI predefined on the connector takes precedence. One is built from the
        // community only when none is defined.
        SipURI requestURI = _connector.getRequestURI(communityName);
        if (requestURI == null) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, CREATE_SUBSCRIBE_REQUEST_FOR_SIGNAL_METHOD_NAME, 
                            "Community " + communityName + " has no pre-defined request URI");
            }
            requestURI = _connector.createRequestURI(community);
        }
        // The To and From URIs are always forced to non-secure here, whatever the community
        // transport.
        boolean useTls = false;
        toSipUri.setSecure(useTls);
        fromSipUri.setSecure(useTls);
        req = _sipFactory.createRequest(appSession, "SUBSCRIBE", fromSipUri, toSipUri);
        SIPCommonUtils.setConnectionReqAttributes(requestURI, isClearingHouse, connectionType, req);
	SIPCommonUtils.addPresenceEventHeader(req);
        if (s_logger.isLoggable(Level.FINEST)) {
s_logger.logp(Level.FINEST, s_className, CREATE_SUBSCRIBE_REQUEST_FOR_SIGNAL_METHOD_NAME, "request = " + req);
        }
	/* set the Expires header to the keep alive time; 0 unsubscribes from the presence */
	req.setExpires(timeBetweenKeepAlive);
	/* subscription is been done - mark this in the session */
	if(timeBetweenKeepAlive == 0){
	    SipSession sipSession = req.getSession(true);
	    sipSession.setAttribute("SUBSCRIBE_GW_SESSION_ID", signalSession);
	}
	appSession.setAttribute("SUBSCRIBE_GW_REQUEST_ID", signalRequest);
	// Each new request resets the subscription flag to false for the session.
	appSession.setAttribute("SIP_SUBSCRIPTION_FLAG", Boolean.FALSE);
        
	return req;
	/* the SUBSCRIBE request for the signal will be sent from the caller */
    }

    /**
     * @param appSession
     */
    private void invalidateAllSipSessions(SipApplicationSession appSession) {
        // getSessions throws IllegalStateException on an already invalidated application session.
        // In that case there is nothing to clear, and the error is only logged.
        try {
            Iterator iter = appSession.getSessions();
            while(iter.hasNext()) {
                SipSession session = (SipSession)iter.next();
                if (session != null) {
                    session.invalidate();
                }
            }
        } catch (IllegalStateException ex) {
            if(s_logger.isLoggable(Level.FINER)) {
s_logger.logp(Level.FINER, s_className, CREATE_SUBSCRIBE_REQUEST_FOR_SIGNAL_METHOD_NAME, ex.getLocalizedMessage(), ex);
	    }
        }
    }
    /**
     * @param res
     * @param responseCode
     */
    void handleComConnections(SipServletResponse res,int responseCode){
        /* verify if the 408 === (Request Timeout) is received */
	if(s_logger.isLoggable(Level.FINER)){
	    s_logger.entering(s_className, "handleComConnections");
	}
        SipApplicationSession sas = res.getApplicationSession();
        Community community  = _connector.getCommunity();
        String communityName = community.getName();
        // A 408 or a 503, or a 404 without a To tag, counts as the port being closed. A 404 with a
        // To tag, and every other code including errors, is treated as an open port.
        if ((responseCode == SipServletResponse.SC_REQUEST_TIMEOUT) ||       // server can't be reached
            (responseCode == SipServletResponse.SC_NOT_FOUND &&              // no one home 
             !SIPCommonUtils.toTagIsPresent(res)) ||                         // ... and this response corresponds to an actual outbound INVITE
            (responseCode == SipServletResponse.SC_SERVICE_UNAVAILABLE)) {
            if (s_logger.isLoggable(Level.WARNING)) {
s_logger.log(Level.WARNING, "Received SIP error code {0} ({1}) while attempting to send initial invite to external community \"{2}\" at port {3} with transport {4}. Ensure the external community is configured and listening on port {5} for scheme \"{6}\" SIP {7} traffic",
             new Object[] {responseCode,
                           res.getReasonPhrase(),
                           communityName,
                           res.getLocalPort(),
                           res.getTransport(),
                           community.getConnection().getPort(),
                           res.getFrom().getURI().getScheme(),
                           SIPCommonUtils.translateTransportToUpperCaseString(community.getConnection().getTransport())
                         });

            }
            handleSIPportClosed(sas, communityName);
        }
        else {
            // The community from the connector is always non-null here, so every non-failure
            // response takes the connect counting path.
            handleSIPPortIsOpen(responseCode, sas, community, communityName);
        }
    }

    /**
     * Re create the SUBSCIBE KEEP ALIVE signal, from saved session data
     * to be used in timeout event.
     * @param appSession Session used for Keep Alive
     */
    void reSendKeepAlive(SipApplicationSession appSession) {
        //recreate the signal for keep alive
        String fromEmail = (String)appSession.getAttribute(SIGNAL_FROM_USER);
        String toEmail = (String)appSession.getAttribute(SIGNAL_TO_USER);
        String signalSession = (String)appSession.getAttribute(SIGNAL_SESSION_ID);
        String signalRequest = (String)appSession.getAttribute(SIGNAL_REQUEST_ID);
        String communityName = (String)appSession.getAttribute(SIGNAL_DEST_COM);
        // Unlike sendSignal, this sets the expiry in seconds directly.
        // createSubscribeRequestForSignal then immediately overwrites it with the minute value.
        appSession.setExpires(_timeBetweenKeepAlive);
        
        // The request id and session id are reused, so the response maps back to the same entry in
        // _requestIds.
        SipServletRequest signalReq = createSubscribeRequestForSignal(communityName, toEmail,fromEmail, signalSession, signalRequest,appSession, _timeBetweenKeepAlive);
	   
	/* send the SUBSCRIBE request for the signal */
	SIPCommonUtils.sendMessage(signalReq);
    }
    
    /**
     * @param sipUri
     * @param cMessage
     */
    public boolean noticeIfCommReconnected(SipURI sipUri, SipServletMessage cMessage) {
        boolean noticed = false;
        if(s_logger.isLoggable(Level.FINER)){
            s_logger.entering(s_className,"noticeIfCommReconnected("+sipUri+")");
        }
        String emailFromURI = SIPCommonUtils.getEmailFromURI(sipUri);
        if(s_logger.isLoggable(Level.FINEST)){
            s_logger.log(Level.FINEST, "noticeIfCommReconnected got user: {0} URI: {1}", new Object[] {sipUri.getUser(), sipUri});
        }
        //must determine it this was a response from the keep alive (SUBSCRIBE message)
        if (emailFromURI.equals(KEEP_ALIVE_FROM_URI)) {
        	if(s_logger.isLoggable(Level.FINEST)){
                s_logger.log(Level.FINEST, "noticeIfCommReconnected detected keep alive response. returns true. domain:" + sipUri.getHost());
            }
            noticed = true;
        }
        else {//this will get the community name by searching the sessions attribute
            String communityName = SIPCommonUtils.getCommunityNameFromSession(cMessage.getApplicationSession());
            // The community is looked up in the global configuration, not taken from the
            // connector. A message whose session has no known community name connects nothing.
            ConfigurationManager configMgr = ConfigurationManager.getInstance();
            Community community = configMgr.getCommunity(communityName);
            if(community != null && !this.isConnected()){
                    if(s_logger.isLoggable(Level.FINEST)){
                        s_logger.logp(Level.FINEST, s_className, "noticeIfCommReconnected", "The community "+communityName+" was disconnected, connected now.");
                    }
                    connectCommunity(communityName);
            }
            else{
                if(s_logger.isLoggable(Level.FINEST)){
s_logger.logp(Level.FINEST, s_className, "noticeIfCommReconnected", "There is no community for the " + sipUri.getHost() + " domain , community :" + community + ", isconnected : " + isConnected());
                }
            }
        }
        return noticed;
    }

    /**
     * @return the _communityConnected
     */
    public boolean isConnected() {
        return _communityConnected;
    }
}
