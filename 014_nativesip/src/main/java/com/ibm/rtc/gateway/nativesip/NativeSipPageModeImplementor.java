package com.ibm.rtc.gateway.nativesip;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.GatewayReturnCodeMessages;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.dto.interfaces.ConnectionType;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.nativesip.stat.SIPStatCollector;
import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.session.SessionManager;
import com.ibm.rtc.gateway.sip.BaseSipSessionImplementor;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSessionEvent;
import javax.servlet.sip.SipURI;

/**
 * SIP page-mode IM connector. It maps each pair of users to one SIP application session through
 * _chat2SipAppSession, which is keyed by chat room id. Messages that arrive before the gateway
 * core has confirmed the session are buffered on the GatewaySession and replayed once
 * onStartSession reports success.
 */
public class NativeSipPageModeImplementor extends BaseSipSessionImplementor {
    /**
     * Keyed by the chat room id from GwUtil.getUniqueSessionId, not by the core session id. Every
     * get-then-put must hold this table's monitor so that two first messages for one pair cannot
     * create two app sessions.
     */
    protected Hashtable<String, SipApplicationSession> _chat2SipAppSession = new Hashtable<String, SipApplicationSession>();
    /**
     * the attribute on the IM (sip app) session denoting GW core session id
     */
    static final String RTC_INTERNAL_SESSION_ID = "RTCGW_internal_session";
    /**
     * the attribute on the IM session denoting when the GW core has finished its session
     */
    static final String GOT_ON_SESSION_START = "otherConnectorReady";
    /**
     * the attribute on the IM request denoting GW core request id
     */
    static final String RTC_INTERNAL_REQUEST_ID = "RTCGW_internal_request";
    /**
     * the attribute on the IM (sip app) session holding the chat room id
     */
    static final String CHAT_ROOM = "CHAT_ROOM";

    /**
     * Unused in the shown code.
     */
    static final int ONE_MINUTE = 1;

    static final String CORE_IS_READY_METHOD_NAME = "coreIsReady";
    static final String END_SESSION_METHOD_NAME = "endSession";
    static final String GET_EXPIRATION_TIME_METHOD_NAME = "getExpirationTime";
    static final String DO_MESSAGE_METHOD_NAME = "doMessage";
    static final String CREATE_MESSAGE_REQUEST_METHOD_NAME = "createMessageRequest";
    /**
     * Lifetime in minutes given to sessions marked RTC_GW_NEVER_EXPIRES. When one of them expires,
     * sessionExpired grants another period of this length instead of closing it.
     */
    static final int AUTO_EXT_SESSION_MINUTES = 60;

    /**
     * Separates the chat room id from the millisecond timestamp in a core session id, as in
     * "<chatRoom>*$*12345". extractChatRoomIdFromCoreSession cuts at the first occurrence, so chat
     * room ids must not contain it.
     */
    private static final String EXT_DELIMETER = "*$*";

    private static final String s_className = NativeSipPageModeImplementor.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(NativeSipPageModeImplementor.class));
    /**
     * A value of 0 or less sends extendSessionExpiration down its never-expires branch. That means
     * that, until coreIsReady runs, sessions are kept alive indefinitely.
     */
    private static final int DEFAULT_EXPIRE_TIME_MINUTES = 0;

    /**
     * Stays null until coreIsReady runs; getExpirationTime then falls back to
     * DEFAULT_EXPIRE_TIME_MINUTES.
     */
    private Integer _expirationForSession;

    private static final String SIP_APP_SESSION_ATTR_NAME = "SIP_APP_SESSION";
    private static final String IM_REQ_LIST_ATTR_NAME = "IM_REQ_LIST";

    /**
     * indicating the chat room wont expire from the request's side
     */
    private static final String RTC_GW_NEVER_EXPIRES = "RTC_GW_NEVER_EXPIRES";

    /**
     * First message for a user pair. The message is buffered before _gwCore.startSession is
     * called, so that onStartSession, which may fire on another thread, already finds it in the
     * list and replays it.
     */
    private void handleNewSessionMessage(SipServletRequest request, String originatorUser_String, String destination_String, SipApplicationSession sipSession, String chatRoomId) {
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.log(Level.FINEST, "handleNewSessionMessage going 2 send startSession");

        String destinationConnectorName = SIPCommonUtils.getHostNameFromURI(destination_String);
        // The destination community is found by the host part of the destination URI. If no
        // community matches, the message is refused and the new app session is dropped.
        Community c = ConfigurationManager.getInstance().getCommunityByDomain(destinationConnectorName);
        if (c == null) {
            s_logger.log(Level.WARNING, "no community found for domain: {0}", new Object[] { destinationConnectorName });
            _chat2SipAppSession.remove(sipSession.getAttribute(CHAT_ROOM));
            sipSession.invalidate();
            SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_SERVER_INTERNAL_ERROR));
            return;
        }

        UserImpl destinationUser = _userRepository.getUser(destination_String, c.getName());
        UserImpl originatorUser = _userRepository.getUser(originatorUser_String, _communityName);
       
        // chatRoomId here is the timestamped unique id, so the core session id differs for every
        // new chat between the same two users.
        GatewaySession gwSession = _sessionManager.createSession(chatRoomId, GatewaySession.SessionType.IM, originatorUser, destinationUser);
        String requestID = gwSession.createRequestID();

        SessionEventImpl sei = new SessionEventImpl(this, 6, chatRoomId, requestID, originatorUser, destinationUser, 0, "");

        sipStartSessionExtention(request, sei);

        bufferThisMessage(gwSession, request, sipSession);

        _gwCore.startSession(sei);

    }

    /**
     * Create a new session between the two users ( using SIP)
     *
     * @param chatRoomId
     * @param sipId4Me
     * @param sipId2Me
     * @param internalSessionId GW core session id
     * @return
     */

    private SipApplicationSession createOurAppSession(String chatRoomId, String sipId4Me, String sipId2Me, String internalSessionId) {
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.entering(s_className, "createOurAppSession - chatRoomId= {0} fromUser = {1} toUser = {2}", new Object[] { chatRoomId, sipId4Me, sipId2Me });

        SipApplicationSession appSession = _sipFactory.createApplicationSession();
        Object o = _chat2SipAppSession.put(chatRoomId, appSession);

        if (o != null) {
            s_logger.log(Level.WARNING, "createOurAppSession: possible thread bad sync/contamination, the chatRoom was overridden:" + o);
        }
        appSession.setAttribute(CHAT_ROOM, chatRoomId);
        appSession.setAttribute(RTC_INTERNAL_SESSION_ID, internalSessionId);
        return appSession;
    }

    /**
     * extend the app session by the configured expiration time, or mark it as never expiring
     *
     * @param sipSession
     */
    private void extendSessionExpiration(SipApplicationSession sipSession) {
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.entering(s_className, "extendSessionExpiration");

        // A configured lifetime of 0 or less, or a missing one, selects the never-expires branch
        // below.
        int minutes = getExpirationTime();

        if (minutes > 0) {
            if (s_logger.isLoggable(Level.FINE))
                s_logger.logp(Level.FINE, s_className, "extendSessionExpiration", " IM App Sip session will expire in (minutes):" + minutes);
            // This call restarts the expiry timer at each call, so every message in either
            // direction pushes expiry back by the full configured time.
            sipSession.setExpires(minutes);
        } else {
            if (s_logger.isLoggable(Level.FINE))
                s_logger.logp(Level.FINE, s_className, "extendSessionExpiration", "application session {0} will never expire", new Object[] { sipSession.getId() });
            // The marker makes sessionExpired re-extend this session rather than end it. The
            // session still needs a finite expiry, so it is woken every AUTO_EXT_SESSION_MINUTES.
            sipSession.setAttribute(RTC_GW_NEVER_EXPIRES, Boolean.TRUE);
            sipSession.setExpires(AUTO_EXT_SESSION_MINUTES);
        }
    }

    /**
     * compute the IM session expire time (in minutes), taking it from the configuration data.
     * this time will be used as a fixed delay for the IM session timer
     *
     */
    @Override
    public void coreIsReady() {
        // Integer division truncates: 90 s gives 1 minute, and anything under 60 s gives 0, which
        // means never expire.
        int sessionTimeoutMins = _gwCore.getConfigurationManager().getSessionTimeout(_communityName) / 60; //seconds to minutes
        if (s_logger.isLoggable(Level.INFO)) {
            s_logger.log(Level.INFO, "the IM session timeout read from configuration for community {0} is {1} minutes", new Object[] { _communityName, sessionTimeoutMins });
        }
        _expirationForSession = sessionTimeoutMins;
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.log(Level.INFO, "info.NativeSipPageModeImplementor.expire", new String[] { Integer.toString(sessionTimeoutMins) });
    }

    private int getExpirationTime() {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "getExpirationTime");

        if (_expirationForSession == null) {
            if (s_logger.isLoggable(Level.FINEST))
                s_logger.logp(Level.FINEST, s_className, "getExpirationTime", "Stored expiration time for community {0} does not exist or is invalid", new Object[] { this._communityName });
            // The fallback is stored, so later calls skip this branch until coreIsReady overwrites
            // it.
            _expirationForSession = DEFAULT_EXPIRE_TIME_MINUTES;
        }
        return _expirationForSession.intValue();
    }

    /**
     * send the request to core
     *
     * @param request
     * @param internalSessionId the GW invariant session ID
     * @param originatorUser
     * @param destinationUser
     */
    private void sendIM2Core(SipServletRequest request, String internalSessionId, String originatorUser, String destinationUser) {
        // Forwards an IM on an already-started session to the core. The SIP request is archived
        // under a fresh request id, so that onInstantMessage can later find it and answer it with
        // the core's status.
        try {
            String text = (String) request.getContent();
            // A MESSAGE without a body is forwarded as empty text rather than being dropped.
            if (text == null)
                text = "";
            String requestId = _gwUtil.getUniqueID();

            ImEventImpl evt = new ImEventImpl(this, internalSessionId, requestId, originatorUser, destinationUser, text);
            GatewaySession gwSession = _sessionManager.getSession(internalSessionId);
            // Without a GatewaySession the request is not archived, so the later onInstantMessage
            // finds no request and sends no SIP response.
            if (gwSession != null)
                SIPCommonUtils.addRequestToArchive(gwSession, requestId, request);
            sipMessageExtension(request, evt);
            // A missing session is only logged; the event is still passed to the core.
            if (_sessionManager.instantMessage(internalSessionId) == null) {
                s_logger.logp(Level.WARNING, s_className, "sendIM2Core", "session management didn't find session with id" + internalSessionId);
            }
            _gwCore.instantMessage(evt);
        } catch (UnsupportedEncodingException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } catch (IOException ioe) {
            s_logger.log(Level.SEVERE, ioe.getLocalizedMessage(), ioe);
        }
    }

    /**
     * Message for a user pair that already has an app session. It is forwarded immediately only
     * when both the core session id and GOT_ON_SESSION_START are present; otherwise it is
     * buffered.
     */
    private void handleExistingSessionMessage(SipServletRequest request, String SrcUser, String DstUser, SipApplicationSession sipSession) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "handleExistingSessionMessage", new Object[] { SrcUser, DstUser });

        // onStartSession sets GOT_ON_SESSION_START while holding the same monitor. The attributes
        // are read inside the lock, so the check and the buffering that follows are one atomic
        // step.
        synchronized (sipSession) {
            String internalSessionId = (String) sipSession.getAttribute(RTC_INTERNAL_SESSION_ID);
            Object otherConnectorReady = sipSession.getAttribute(GOT_ON_SESSION_START);
            if (internalSessionId != null && otherConnectorReady != null) {
                // The result is discarded; the call has no effect on the logic here.
                SIPCommonUtils.getHostNameFromURI(SIPCommonUtils.getFromUserEmail(request));
                String communityNameFromSessionOfOrigSide = SIPCommonUtils.getCommunityNameFromSession(sipSession);

                Community fromCommunity = ConfigurationManager.getInstance().getCommunity(communityNameFromSessionOfOrigSide);
                if (null != fromCommunity) {
                    // Community can be found in the list
                    extendSessionExpiration(sipSession);
                }

                sendIM2Core(request, internalSessionId, SrcUser, DstUser);
                return;
            }

            // the core session is not started yet: keep the message until onStartSession
            GatewaySession gwSession = _sessionManager.getSession(internalSessionId);
            if (gwSession != null)
                bufferThisMessage(gwSession, request, sipSession);
        }
    }

    /**
     *
     * @param gwSession
     * @param request
     * @param sipSession
     */
    private void bufferThisMessage(GatewaySession gwSession, SipServletRequest request, SipApplicationSession sipSession) {
        List<SipServletRequest> imReqList = (List<SipServletRequest>) gwSession.getAttribute(IM_REQ_LIST_ATTR_NAME);
        if (imReqList == null) {
            imReqList = new ArrayList<SipServletRequest>();
            if (s_logger.isLoggable(Level.FINEST))
                s_logger.logp(Level.FINEST, s_className, "handleExistingSessionMessage", "buffering IM message");
            gwSession.setAttribute(IM_REQ_LIST_ATTR_NAME, imReqList);
        }

        imReqList.add(request);

        int size = imReqList.size();
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.log(Level.FINEST, "There are {0} messages in the queue for {1}", new Object[] { size, sipSession });
        // Warns at sizes 200, 300, 400 and so on. A size of exactly 100 is excluded by the first
        // test.
        if (size > 100 && size % 100 == 0)
            s_logger.log(Level.WARNING, "warn.pagemode.buffersize", new String[] { "IM messages buffer", Integer.toString(size) });
    }

    /**
     * handles an incoming SIP MESSAGE request.
     */
    @Override
    public void doMessage(SipServletRequest request) {
        String destination_String = SIPCommonUtils.getToUserEmail(request);
        String originatorUser_String = SIPCommonUtils.getFromUserEmail(request);

        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, DO_MESSAGE_METHOD_NAME + " {0}-->{1}", new String[] { originatorUser_String, destination_String });

        // When handleTransportMismatch returns false, the request is dropped here. Any response it
        // needs is left to that helper.
        if (!SIPCommonUtils.handleTransportMismatch(request, _ownerConnector.getCommunity()))
            return;

        try {
            SIPCommonUtils.setCommunityNameInSession(request.getApplicationSession(), _communityName);
        } catch (IllegalStateException e) {
            return;
        }

        // Typing notices get an immediate 200 OK and never reach the core or the session tables.
        if (isTypingMessage(request)) {
            // consume typing messages
            SipServletResponse resp = request.createResponse(SipServletResponse.SC_OK);
            SIPCommonUtils.sendMessage(resp);
            return;
        }

        if (SIPStatCollector.isEnabled)
            SIPStatCollector.GetInstance().processIM2Core(request);

        // chat room ID combines the two SIP users into one string
        String chatRoomId = GwUtil.getUniqueSessionId(destination_String, originatorUser_String);
        // A chat room id needs two '@' characters. Otherwise one of the addresses has no domain
        // and the message is dropped without a SIP response.
        if (!validateChatRoomId(chatRoomId)) {
            s_logger.log(Level.WARNING, "couldn't send IM due to bad emails: {0}, {1}", new Object[] { destination_String, originatorUser_String });
            return;
        }

        SipApplicationSession sipSession = null;

        SipApplicationSession ourNewSession = null;
        StringBuffer uniqueChatId = null;

        // A new session is created if the two users don't have chat session yet
        synchronized (_chat2SipAppSession) { // ensure that the session won't change between get and put
            sipSession = _chat2SipAppSession.get(chatRoomId);

            if (sipSession == null) {
                if (s_logger.isLoggable(Level.FINEST))
                    s_logger.logp(Level.FINEST, s_className, DO_MESSAGE_METHOD_NAME, "The session id is null - there is no session between the two users yet");

                // a timestamp suffix gives each new chat a unique core session id
                uniqueChatId = new StringBuffer(chatRoomId);
                // Example: chat room "X" at 12345 ms becomes core session id "X*$*12345".
                // onStartSession strips the suffix again to find "X".
                uniqueChatId.append(EXT_DELIMETER).append(System.currentTimeMillis());
                ourNewSession = createOurAppSession(chatRoomId, originatorUser_String, destination_String, uniqueChatId.toString());
                // now, since we created a new session , we should schedule it to
                // be ended in a certain time.
                extendSessionExpiration(ourNewSession);
            }
        }
        // This runs outside the table lock. Exactly one of sipSession and ourNewSession is
        // non-null here.
        handleDoMessageFailedToCreateApplicationSession(request, destination_String, originatorUser_String, sipSession, ourNewSession, uniqueChatId);
    }

    /**
     *
     * @param request
     * @param destination_String
     * @param originatorUser_String
     * @param sipSession
     * @param ourNewSession
     * @param uniqueChatId
     */
    private void handleDoMessageFailedToCreateApplicationSession(SipServletRequest request, String destination_String, String originatorUser_String, SipApplicationSession sipSession, SipApplicationSession ourNewSession, StringBuffer uniqueChatId) {
        if (ourNewSession != null) {
            handleNewSessionMessage(request, originatorUser_String, destination_String, ourNewSession, uniqueChatId.toString());
        } else {
            if (s_logger.isLoggable(Level.FINEST))
                s_logger.logp(Level.FINEST, s_className, "handleDoMessageFailedToCreateApplicationSession", "found existing Sip App Session " + sipSession);
            handleExistingSessionMessage(request, originatorUser_String, destination_String, sipSession);
        }
    }

    /**
     * check whether incoming IM request indicates typing event. Subclasses for connectors that support it override this method.
     *
     * @param request
     * @return false for default implementation
     */
    protected boolean isTypingMessage(SipServletRequest request) {
        return false;
    }

    /**
     * handles a response to an outgoing SIP request. Only responses to MESSAGE requests are processed.
     *
     * @param response SIP servlet response
     */
    @Override
    public void doResponse(SipServletResponse response) {
        // Only MESSAGE responses reach the core. Responses to any other method are logged and
        // discarded.
        String method = response.getRequest().getMethod();
        int statusCode = response.getStatus();
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "doResponse {0} method: {1}", new Object[] { statusCode, method });

        if (method.equals("MESSAGE")) {
            if (SIPStatCollector.isEnabled)
                SIPStatCollector.GetInstance().processIMfromCore(response);

            handleResponseToMessage(response);
        } else {
            s_logger.log(Level.WARNING, "warn.pagemode.response", new String[] { method, Integer.toString(statusCode) });
        }
    }

    /**
     * create a SIP MESSAGE request from the event.
     *
     * @param evt
     * @param appSession
     *
     * @return new request out of the event fields, or null if it could not be created.
     */
    protected SipServletRequest createMessageRequest(ImEventImpl evt, SipApplicationSession appSession) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, CREATE_MESSAGE_REQUEST_METHOD_NAME);

        SipServletRequest request = null;
        String destination_String = evt.getDestinationUser();
        String originatorUser_String = evt.getOriginatorUser();

        SipURI destination = SIPCommonUtils.createURIFromEmail(_sipFactory, destination_String);
        SipURI originator = SIPCommonUtils.createURIFromEmail(_sipFactory, originatorUser_String);

        if (s_logger.isLoggable(Level.FINEST))
            s_logger.logp(Level.FINEST, s_className, CREATE_MESSAGE_REQUEST_METHOD_NAME, "Destination = {0}\tOrig = {1}", new String[] { destination_String, originatorUser_String });

        try {
            if (s_logger.isLoggable(Level.FINEST))
                s_logger.logp(Level.FINEST, s_className, CREATE_MESSAGE_REQUEST_METHOD_NAME, "Getting the community whose responsible for " + destination_String);

            String destinationCommunityName = evt.getDestinationCommunityName();
            // An unknown destination community name leaves com null, and the next line then
            // throws.
            Community com = ConfigurationManager.getInstance().getCommunity(destinationCommunityName);
            RTCServer srv = (RTCServer) com.getConnection();

            boolean isClearingHouse = com.isClearingHouse();
            ConnectionType connType = srv.getConnectionType();
            destination.setPort(srv.getPort());

            boolean secured = SIPCommonUtils.isSecured(srv.getTransport());
            secured = _ownerConnector.securedExtension(secured);
            destination.setSecure(secured);
            originator.setSecure(secured);
            // These null checks come after the factory has already been used above. They only
            // prevent the createRequest call itself.
            if (_sipFactory == null) {
                s_logger.log(Level.SEVERE, "createMessageRequest SIP factory is NULL. check flow.");
                return null;
            }

            if (appSession == null) {
                s_logger.log(Level.SEVERE, "createMessageRequest SIP Applications session is NULL. check flow.");
                return null;
            }
            request = _sipFactory.createRequest(appSession, "MESSAGE", originator, destination);

            String message = evt.getMessage();
            if (message == null)
                message = "";
            // Subclasses can rewrite the text through convertMessage; the body is always sent as
            // text/plain.
            String convertedMsg = convertMessage(message);
            request.setContent(convertedMsg, "text/plain");

            SIPCommonUtils.setConnectionReqAttributes(_ownerConnector.getRequestURI(destinationCommunityName), isClearingHouse, connType, request);

            // Sending also pushes back the app session's expiry.
            extendSessionExpiration(appSession);
        } catch (UnsupportedEncodingException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }

        if (s_logger.isLoggable(Level.FINER))
            s_logger.exiting(s_className, CREATE_MESSAGE_REQUEST_METHOD_NAME);

        return request;
    }

    /**
     * Delivers an IM from the core to the SIP side. Every failure path reports status 1 back to
     * both the session manager and the core. A successful send is completed later by doResponse.
     */
    public void instantMessage(ImEventImpl evt) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "instantMessage");
        String sessionID = evt.getSessionID();

        String originatorUser_String = evt.getOriginatorUser();
        String destination_String = evt.getDestinationUser();

        if (!isSipServiceReady()) {
            // This uses setEventStatus, while the other failure paths use setStatus.
            evt.setEventStatus(1, "community unavailable");
            _sessionManager.onInstantMessage(sessionID, _communityName);
            _gwCore.onInstantMessage(evt);
            return;
        }

        SipServletRequest request;
        SipApplicationSession appSession = null;
        String chatRoomId = GwUtil.getUniqueSessionId(destination_String, originatorUser_String);

        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        // The lock is on the GatewaySession, so concurrent IMs of one core session agree on a
        // single app session. getSession must not return null here.
        synchronized (gwSession) {
            if (!validateChatRoomId(chatRoomId)) {
                s_logger.log(Level.WARNING, "instantMessage. couldn't sent IM due to bad emails: {0}, {1}", new Object[] { destination_String, originatorUser_String });
                evt.setStatus(1, "Invalid chat room ID");
                _sessionManager.onInstantMessage(sessionID, _communityName);
                _gwCore.onInstantMessage(evt);
                return;
            }

            // Check if there is already a session created
            appSession = (SipApplicationSession) gwSession.getAttribute(SIP_APP_SESSION_ATTR_NAME);
            if (appSession == null) {
                if (s_logger.isLoggable(Level.WARNING))
                    s_logger.log(Level.WARNING, "instantMessage. the channel was already closed. opening a new one... {0}->{1}", new Object[] { destination_String, originatorUser_String });

                // The users are passed in reverse order because the message travels from the core
                // to SIP. The app session is marked ready at once, since the core session already
                // exists.
                appSession = createOurAppSession(chatRoomId, destination_String, originatorUser_String, sessionID);

                appSession.setAttribute(GOT_ON_SESSION_START, Boolean.TRUE);

                addSipAppSessionToGatewaySession(gwSession, appSession);
            }
        }

        if (s_logger.isLoggable(Level.FINEST))
            s_logger.logp(Level.FINEST, s_className, "instantMessage", "found chat room: {0}, appSession= {1} >", new Object[] { chatRoomId, appSession });

        SIPCommonUtils.setCommunityNameInSession(appSession, evt.getDestinationCommunityName());
        // createMessageRequest may return null, and the lines below dereference the result.
        request = createMessageRequest(evt, appSession);

        if (SIPStatCollector.isEnabled)
            SIPStatCollector.GetInstance().processIMfromCore(request);
        // These attributes on the SIP session let the SIP response be matched to the core session
        // and request.
        request.getSession().setAttribute(RTC_INTERNAL_SESSION_ID, evt.getSessionID());
        request.getSession().setAttribute(RTC_INTERNAL_REQUEST_ID, evt.getRequestID());

        // calling extantions before sending request
        if (coreInstantMessageExtension(evt, request)) {
            // The event is stored on the request so that handleResponseToMessage can recover it
            // from the response.
            SIPCommonUtils.setEvent(request, evt);
            if (SIPCommonUtils.sendMessage(request) == false) {
                evt.setStatus(1, "Send unsuccessful");
                _sessionManager.onInstantMessage(sessionID, _communityName);
                _gwCore.onInstantMessage(evt);
                return;
            }
        }
    }

    /**
     * hook for subclasses to convert the message text before it is sent on the wire. By default it returns the text unchanged.
     *
     * @param oldMessage - the message to be sent
     * @return
     */
    protected String convertMessage(String oldMessage) {
        return oldMessage;
    }

    /**
     * The core asks to open a chat toward the SIP side. The app session is registered, or reused
     * when the user pair already has one, and is marked ready. The core is then told the session
     * started; no SIP traffic is sent.
     */
    public void startSession(SessionEventImpl evt) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "startSession");
        String sessionID = evt.getSessionID();
        String destination_String = evt.getDestinationUser();
        String originatorUser_String = evt.getOriginatorUser();

        if (!isSipServiceReady()) {
            evt.setEventStatus(1, "");
            GatewaySession gwSession = _sessionManager.getSession(sessionID);
            // The core session is removed before answering the core with status 1.
            _sessionManager.removeSession(gwSession);
            _gwCore.onStartSession(evt);
            return;
        }

        String unqiqueChatId = GwUtil.getUniqueSessionId(destination_String, originatorUser_String);
        SipApplicationSession appSession = null;

        // An invalid chat room id removes the core session and answers the core with status 1.
        if (!validateChatRoomId(unqiqueChatId)) {
            s_logger.log(Level.WARNING, "startSession. couldn't sent IM due to bad emails: {0}, {1}", new Object[] { destination_String, originatorUser_String });
            evt.setEventStatus(1, "Invalid chat room ID.");
            _sessionManager.removeSession(_sessionManager.getSession(sessionID));
            _gwCore.onStartSession(evt);
            return;
        }

        synchronized (_chat2SipAppSession) {
            appSession = _chat2SipAppSession.get(unqiqueChatId);
            if (appSession == null) {
                appSession = createOurAppSession(unqiqueChatId, destination_String, originatorUser_String, sessionID);
            }
            // An existing app session that was waiting for onStartSession is flipped to ready here
            // too, so later messages on it go straight to the core.
            appSession.setAttribute(GOT_ON_SESSION_START, Boolean.TRUE);
            extendSessionExpiration(appSession);
        }

        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        if (gwSession != null)
            addSipAppSessionToGatewaySession(gwSession, appSession);

        if (s_logger.isLoggable(Level.FINEST))
            s_logger.log(Level.FINEST, "IMSessionIdsGW: added chat room: {0} for session {1}", new Object[] { unqiqueChatId, appSession });

        // calling extantions before sending request
        if (coreStartSessionExtension(evt, null)) {
            evt.setEventStatus(0, "");
            s_logger.log(Level.FINEST, "IMSessionIdsGW: added chat room: {0} for session {1}", new Object[] { unqiqueChatId, appSession });
            _gwCore.onStartSession(evt);
        }
    }

    /**
     * insert new Sip app session information to a Gateway session
     *
     * @param gwSession
     * @param appSession
     */
    private void addSipAppSessionToGatewaySession(GatewaySession gwSession, SipApplicationSession appSession) {
        gwSession.setAttribute(SIP_APP_SESSION_ATTR_NAME, appSession);
    }

    /**
     * end a session requested from the GW core side
     *
     */
    public void endSession(SessionEventImpl evt) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "endSession");
        String sessionID = evt.getSessionID();
        try {
            if (!isSipServiceReady()) {
                evt.setEventStatus(1, "");
                _sessionManager.onEndSession(sessionID, _communityName);
                _gwCore.onEndSession(evt);
                return;
            }
            String unqiqueChatId = GwUtil.getUniqueSessionId(evt.getDestinationUser(), evt.getOriginatorUser());

            if (!validateChatRoomId(unqiqueChatId)) {
                s_logger.log(Level.WARNING, "endSession. chat room ID:" + unqiqueChatId + " contains only one email. (maybe caused in IM VP->SIP where SIP user is offline ");
                evt.setEventStatus(1, "Invalid chat room ID.");
                _sessionManager.onEndSession(sessionID, _communityName);
                _gwCore.onEndSession(evt);
                return;
            }
            SipApplicationSession appSession = null;

            // This removal is done without holding the _chat2SipAppSession lock.
            appSession = _chat2SipAppSession.remove(unqiqueChatId);
            GatewaySession gwSession = _sessionManager.getSession(sessionID);

            if (appSession == null) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, "err.pagemode.sipappsrch", new String[] { "null", unqiqueChatId });
                evt.setEventStatus(0, "");
                _sessionManager.onEndSession(sessionID, _communityName);
                _gwCore.onEndSession(evt);
                return;
            }

            // Buffered requests are discarded without any SIP response.
            gwSession.removeAttribute(IM_REQ_LIST_ATTR_NAME);

            if (s_logger.isLoggable(Level.FINEST))
                s_logger.logp(Level.FINEST, s_className, "endSession", "Removed:" + unqiqueChatId);

            evt.setEventStatus(0, "");
            _sessionManager.onEndSession(sessionID, _communityName);
            _gwCore.onEndSession(evt);
            appSession.invalidate();

        } catch (IllegalStateException e) {
            s_logger.log(Level.WARNING, "warn.pagemode.endIM");
        }

        if (s_logger.isLoggable(Level.FINER))
            s_logger.exiting(s_className, "endSession");
    }

    @Override
    public void sessionCreated(SipApplicationSessionEvent arg0) {
    }

    @Override
    public void sessionDestroyed(SipApplicationSessionEvent arg0) {
    }

    /**
     * when the app session expires it is either extended (never expiring chat rooms) or the matching gateway session is closed
     *
     */
    @Override
    public void sessionExpired(SipApplicationSessionEvent sessionEvent) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "sessionExpired");

        SipApplicationSession sipAppSession = sessionEvent.getApplicationSession();

        boolean neverExpires = sipAppSession.getAttribute(RTC_GW_NEVER_EXPIRES) != null;
        if (neverExpires) {
            //chat room never expires. at least we should give a chance for the client to reestablish it.
            sipAppSession.setExpires(AUTO_EXT_SESSION_MINUTES);
            if (s_logger.isLoggable(Level.FINEST))
                s_logger.logp(Level.FINEST, s_className, "sessionExpired", "application session {0} was extended", new Object[] { sipAppSession.getId() });
            return;
        }
        String internalSessionId = (String) sipAppSession.getAttribute(RTC_INTERNAL_SESSION_ID);
        if (internalSessionId == null) {
            s_logger.log(Level.SEVERE, "The RTC GW internal session id couldn't be found in SIP app session:" + sipAppSession + " session wasn't created here. check flow. request ignored.");
            return;
        }

        String chatRoomId = (String) sipAppSession.getAttribute(CHAT_ROOM);
        if (s_logger.isLoggable(Level.FINE))
            s_logger.log(Level.FINE, "chat room found: {0}", new Object[] { chatRoomId });

        SipApplicationSession sas;
        // The table entry is removed only when it belongs to the expired app session.
        synchronized (_chat2SipAppSession) {
            sas = _chat2SipAppSession.get(chatRoomId);
            if (sas == sipAppSession)
                _chat2SipAppSession.remove(chatRoomId);
        }
        if (sas == null || sas != sipAppSession) {
            sessionExpiredFailed(sas, sipAppSession, chatRoomId);
        }

        // A core session still served by the registered app session is left open.
        if (sas != null && sas != sipAppSession && internalSessionId.equals(sas.getAttribute(RTC_INTERNAL_SESSION_ID))) {
            return;
        }
        closeSessionAfterExpiration(sipAppSession, internalSessionId);

    }

    /**
     *
     * @param sipAppSession
     * @param internalSessionId
     */
    private void closeSessionAfterExpiration(SipApplicationSession sipAppSession, String internalSessionId) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "closeSessionAfterExpiration");

        GatewaySession gwSession = _sessionManager.getSession(internalSessionId);
        gwSession.removeAttribute(IM_REQ_LIST_ATTR_NAME);
        sipAppSession.invalidate();
        if (s_logger.isLoggable(Level.FINE))
            s_logger.log(Level.FINE, "session expired disposed app session: {0} and its buffers", new Object[] { sipAppSession });

        // Following code closes the Gateway Core session
        String ourRequestId = gwSession.createRequestID();
        UserImpl originatorUser = null;
        UserImpl destinationUser = null;
        // The event must name this community's user as originator. When the session was opened
        // from the other side, the two users are swapped.
        if (gwSession.getOrigCommunityName().equals(this._communityName)) {
            originatorUser = gwSession.getOriginatorUserDetails();
            destinationUser = gwSession.getDestinationUserDetails();
        } else {
            // This compares user details with a community name; it is only evaluated when
            // assertions are enabled.
            assert gwSession.getDestinationUserDetails().equals(this._communityName);
            originatorUser = gwSession.getDestinationUserDetails();
            destinationUser = gwSession.getOriginatorUserDetails();
        }

        SessionEventImpl ourEvt = new SessionEventImpl(this, 7, internalSessionId, ourRequestId, originatorUser, destinationUser, 10,
                "Session Expired");

        // The session manager is updated before the core is told, using the same order as the
        // other end paths.
        _sessionManager.endSession(internalSessionId);

        _gwCore.endSession(ourEvt);
    }

    /**
     * logs why the expired app session didn't match the registered one
     *
     * @param sas
     * @param sipAppSession
     * @param chatRoomId
     */
    private void sessionExpiredFailed(SipApplicationSession sas, SipApplicationSession sipAppSession, String chatRoomId) {
        if (sas == null) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.log(Level.FINE, "No matching SIP app session was found for: {0}", new Object[] { chatRoomId });
            }
            return;
        }

        if (sas != sipAppSession) {
            // another app session was registered for this chat room
            s_logger.log(Level.WARNING, "warn.pagemode.sessxpr", new String[] { sipAppSession.toString(), chatRoomId });
            return;
        }
        // This is reached only when sas is non-null and equal to sipAppSession, so sipAppSession
        // cannot be null here.
        if (sipAppSession == null) {
            s_logger.log(Level.SEVERE, "warn.pagemode.sessWasremoved", new String[] { "null" });
            return;
        }
    }

    @Override
    public void terminate() {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "terminate");

    }

    @Override
    public void communityConnected(ComConnectionEvent cce) {
    }

    /**
     * Whichever side dropped, app sessions tied to the listed sessions are invalidated. Core
     * end-session events are sent only when the source is this connector's presence service, which
     * means the SIP side itself failed.
     */
    @Override
    public void communityDisconnected(ComConnectionEvent cce) {
        String communityName = cce.getCommunityName();
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "communityDisconnected", communityName);

        List destinationConnectorsSips = cce.getDestSessions();
        List originConnectorsSips = cce.getOrigSessions();


        if (cce.getSource() == _ownerConnector.getService(ServiceType.PRESENCE)) {
            // it is our side that crashed...
            if (s_logger.isLoggable(Level.FINE))
                s_logger.logp(Level.FINE, s_className, "communityDisconnected", " it is our SIP side that crashed... going to empty all chats here.");

            SIPCommonUtils.sendEndSessionForList(destinationConnectorsSips, _sessionManager, _gwCore, this);
            SIPCommonUtils.sendEndSessionForList(originConnectorsSips, _sessionManager, _gwCore, this);
        }

        cleanRelevantBuffers(destinationConnectorsSips, _chat2SipAppSession);
        cleanRelevantBuffers(originConnectorsSips, _chat2SipAppSession);

    }

    /**
     * clean relevant buffers and invalidate the related app sessions
     */
    private static void cleanRelevantBuffers(List destinationConnectorSips, Map<String, SipApplicationSession> chat2SipAppSession) {
        if (destinationConnectorSips == null)
            return;
        int size = destinationConnectorSips.size();
        SessionManager sm = SessionManager.getInstance();
        for (int i = 0; i < size; i++) {
            String sessionId = (String) destinationConnectorSips.get(i);
            // session management has all the addresses over the community.
            if (sessionId != null && sm.getSession(sessionId) != null) {
                // The table is keyed by chat room id: take it from the app session attached to the
                // core session, or else from the core session id itself.
                SipApplicationSession attached = (SipApplicationSession) sm.getSession(sessionId).getAttribute(SIP_APP_SESSION_ATTR_NAME);
                String chatRoomId = attached != null ? (String) attached.getAttribute(CHAT_ROOM) : extractChatRoomIdFromCoreSession(sessionId);
                SipApplicationSession appSession = chat2SipAppSession.remove(chatRoomId);
                // appSession is null if the origin and destination do not have
                // a started chat yet.
                if (appSession != null) {
                    appSession.invalidate();
                }
            }
        }
    }

    /**
     * The core's answer to an IM that came from SIP. The archived request is answered with the
     * mapped SIP status. The session manager is always told the IM is finished, even when no
     * response could be sent.
     */
    public void onInstantMessage(ImEventImpl iEvt) {
        int status = iEvt.getStatus();
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "onInstantMessage(" + SIPCommonUtils.getSipStatus(status) + ')', iEvt);
        
        String ourRequestId = iEvt.getRequestID();
        // gwSess must not be null, because the null-request path below also uses it.
        GatewaySession gwSess = _sessionManager.getSession(iEvt.getSessionID());
        SipServletRequest request = SIPCommonUtils.removeRequestFromArchive(gwSess, ourRequestId);

        if (request == null) {
            s_logger.log(Level.SEVERE, "err.pagemode.reqSrch", new String[] { ourRequestId });
            _sessionManager.onInstantMessage(gwSess.getSessionID(), _communityName);
            return;
        }
        try {
            SipServletResponse resp = request.createResponse(SIPCommonUtils.getSipStatus(status));
            SIPCommonUtils.addReasonHdrOnError(resp, status);
            SIPCommonUtils.sendMessage(resp);
            if (SIPStatCollector.isEnabled)
                SIPStatCollector.GetInstance().processIM2Core(resp);
        } catch (IllegalStateException e) {
            // IllegalStateException here means the SIP transaction had already ended, typically
            // because the core answered too late.
            if (SIPStatCollector.isEnabled) {
                long waitedMillies = SIPStatCollector.GetInstance().processIMErr2Core(request);
                s_logger.log(Level.SEVERE, "IM OK failed , since it took: {0} ms to respond. {1} ", new Object[] { waitedMillies, e.getLocalizedMessage() });
            } else {
                s_logger.log(Level.SEVERE, "IM OK failed , since it took too long to respond" + e.getLocalizedMessage());
            }
        } finally {
            _sessionManager.onInstantMessage(gwSess.getSessionID(), _communityName);
        }
    }

    public void onEndSession(SessionEventImpl evt) {
        _sessionManager.onEndSession(evt.getSessionID(), _communityName);
    }

    // the core answered a start session request: send or reject the buffered IMs
    public void onStartSession(SessionEventImpl evt) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "onStartSession");

        String sessionId = evt.getSessionID();

        GatewaySession gwSession = _sessionManager.getSession(sessionId);

        String originatorUser_String = evt.getOriginatorUser();
        String destination_String = evt.getDestinationUser();

        UserImpl originatorUser = _userRepository.getUser(originatorUser_String, _communityName);
        UserImpl destinationUser = _userRepository.getUser(destination_String, evt.getDestinationCommunityName());

        gwSession.setOriginatorUserDetails(originatorUser);
        gwSession.setDestinationUserDetails(destinationUser);

        String chatRoomId = extractChatRoomIdFromCoreSession(sessionId);

        // The app session doMessage registered for the chat room is reused; a fresh one is
        // created only when none is registered.
        SipApplicationSession appSession;
        synchronized (_chat2SipAppSession) {
            appSession = _chat2SipAppSession.get(chatRoomId);
            if (appSession == null)
                appSession = createOurAppSession(chatRoomId, originatorUser_String, destination_String, sessionId);
        }
        addSipAppSessionToGatewaySession(gwSession, appSession);
        appSession.setAttribute(RTC_INTERNAL_SESSION_ID, evt.getSessionID());

        int status = evt.getStatus();
        switch (status) {

        case 0:
            // The ready flag is set and the buffer replayed under the app session's monitor. A
            // concurrent handleExistingSessionMessage therefore waits and then sends directly,
            // instead of buffering into a list that has already been read.
            synchronized (appSession) {
                appSession.setAttribute(GOT_ON_SESSION_START, Boolean.TRUE);
                List<SipServletRequest> imReqList = (List<SipServletRequest>) gwSession.getAttribute(IM_REQ_LIST_ATTR_NAME);
                // Replay goes through doMessage, which finds this app session in the table and,
                // since it is now ready, forwards each request to the core.
                sendBufferedMessaged(imReqList);
                break;
            }
        // Any non-zero status rejects all buffered IMs with 480 and removes both the core session
        // and the table entry.
        default:
            s_logger.log(Level.WARNING, " onStartSession got error code: {0} cleaning session.", new Object[] { GatewayReturnCodeMessages.getInstance().getGwDesc(status) });
            gwSession.removeAttribute(SIP_APP_SESSION_ATTR_NAME);
            List<SipServletRequest> imReqList = (List<SipServletRequest>) gwSession.getAttribute(IM_REQ_LIST_ATTR_NAME);
            sendFailResponsesToBufferedMessages(imReqList);
            _sessionManager.removeSession(gwSession);
            // also remove the corresponding appSession
            _chat2SipAppSession.remove(chatRoomId);
            appSession.invalidate();
            break;
        }

        if (s_logger.isLoggable(Level.FINER))
            s_logger.exiting(s_className, "onStartSession");
    }

    /**
     *
     * @param imReqList
     */
    private void sendFailResponsesToBufferedMessages(List<SipServletRequest> imReqList) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "sendFailResponsesToBufferedMessages");

        if (imReqList == null || imReqList.isEmpty())
            return;
        int size = imReqList.size();
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "sendFailResponsesToBufferedMessages", "There are {0} IMs that are waiting to be sent. " +
                    "Sending error response to all of them, because the session could not be started.", new Object[] { size });
        }
        for (int i = 0; i < size; i++) {
            SipServletRequest req = imReqList.get(i);
            SipServletResponse resp = req.createResponse(SipServletResponse.SC_TEMPORARILY_UNAVAILABLE);
            resp.setHeader("Reason", "A RTC GW session could not be started.");
            SIPCommonUtils.sendMessage(resp);
        }
    }

    /**
     * extract the chat room id corresponding to the starting session from an appSession id extracted from core the appSession id may end with *$*<timestamp_millies>
     *
     */
    private static String extractChatRoomIdFromCoreSession(String uniqueChatId) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "extractChatRoomIdFromCoreSession unqiqueChatId = " + uniqueChatId);
        String chatRoomId = uniqueChatId;
        int indexOfShtrudel = chatRoomId.indexOf(EXT_DELIMETER);
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.logp(Level.FINEST, s_className, "extractChatRoomIdFromCoreSession", "indexOfShtrudel = " + indexOfShtrudel);
        if (indexOfShtrudel > 0)
            chatRoomId = chatRoomId.substring(0, indexOfShtrudel);
        if (s_logger.isLoggable(Level.FINER))
            s_logger.exiting(s_className, "extractChatRoomIdFromCoreSession unqiqueChatId = " + chatRoomId);

        return chatRoomId;
    }

    /**
     * Re-feeds buffered requests through doMessage. The list is not cleared afterwards and stays
     * on the GatewaySession.
     */
    private void sendBufferedMessaged(List<SipServletRequest> imReqList) {
        if (imReqList == null || imReqList.isEmpty()) {
            return;
        }
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.logp(Level.FINEST, s_className, "sendBufferedMessaged", "There are {0} IMs that are waiting to be sent", new Object[] { imReqList.size() });

        for (int i = 0; i < imReqList.size(); i++) {
            SipServletRequest req = imReqList.get(i);
            doMessage(req);
        }
    }

    /**
     * handles the sip response (called from doResponse().
     *
     * @param response
     *
     */
    protected void handleResponseToMessage(SipServletResponse response) {
        ImEventImpl evt = null;
        try {
            if (s_logger.isLoggable(Level.FINER))
                s_logger.entering(s_className, "handleResponseToMessage", new Object[] { response.getStatus() });
            // extract event and send it onInstantMessage
            SipServletRequest req = response.getRequest();

            // A null event or a null SIP response is not caught here; only IllegalStateException
            // is handled.
            evt = (ImEventImpl) SIPCommonUtils.getEvent(req);

            evt.setStatus(SIPCommonUtils.getGwStatus(response), "");
            _sessionManager.onInstantMessage(evt.getSessionID(), _communityName);
            _gwCore.onInstantMessage(evt);
        } catch (IllegalStateException e) {
            s_logger.log(Level.SEVERE, "err.pagemode.sipIllegal", new String[] { "MESSAGE", Integer.toString(response.getStatus()), e.getLocalizedMessage() });

            // in case the connector's response is not valid
            if (evt != null) {
                evt.setStatus(1, e.getLocalizedMessage());
                _sessionManager.onInstantMessage(evt.getSessionID(), _communityName);
                _gwCore.onInstantMessage(evt);
            }
        }
    }

    @Override
    public void doAck(SipServletRequest req) throws ServletException, IOException {
    }

    @Override
    public void doBye(SipServletRequest req) throws ServletException, IOException {
    }

    public void doCancel(SipServletRequest req) throws ServletException, IOException {
    }

    @Override
    public void doInfo(SipServletRequest req) throws ServletException, IOException {
    }

    @Override
    public void doInvite(SipServletRequest req) throws ServletException, IOException {
    }

    public void sessionCreated(SipSessionEvent sse) {
    }

    public void sessionDestroyed(SipSessionEvent sse) {
    }

    @Override
    public void sessionDidActivate(SipApplicationSessionEvent ev) {
    }

    public void sessionDidActivate(SipSessionEvent sse) {
    }

    @Override
    public void sessionWillPassivate(SipApplicationSessionEvent ev) {
    }

    public void sessionWillPassivate(SipSessionEvent sse) {
    }

    /**
     * a valid chat room id holds two emails, i.e. at least two '@' characters
     *
     * @param uniqueChatId
     * @return
     */

    private static boolean validateChatRoomId(String uniqueChatId) {
        int firstAtInsigfnt = uniqueChatId.indexOf('@');
        if (firstAtInsigfnt < 0)
            return false;
        int lastAtInsigfnt = uniqueChatId.lastIndexOf('@');

        return firstAtInsigfnt != lastAtInsigfnt;
    }

    /**
     * exrention point for subclasses for creation of "application" data for the start session event e.g. special requests header, etc.
     *
     * @param evt
     *
     * @param request
     */
    protected void sipStartSessionExtention(SipServletRequest request, SessionEventImpl evt) {

    }

    /**
     * extention point for subclasses for creation of "application" data for the message event.
     *
     * @param evt
     *
     * @param request
     */
    protected void sipMessageExtension(SipServletRequest request, ImEventImpl evt) {
    }

    /**
     * extention point for subclasses for handling responses for follow ups
     *
     * @param response
     *
     * @param evt
     */
    protected void sipResponseExtension(SipServletResponse response, EventImpl evt) {

    }

    /**
     * extention point for subclasses for doing something before sending an Instant Message request. by default it does nothing.
     *
     * @param evt
     *
     * @param request
     * @return
     */
    protected boolean coreInstantMessageExtension(ImEventImpl evt, SipServletRequest request) {
        return true;
    }

    /**
     * extention point for subclasses for doing something before answering a start session request to core GW.
     *
     * @param evt
     *
     * @return
     */
    protected boolean coreStartSessionExtension(EventImpl evt, SipServletRequest request) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.entering(s_className, "coreStartSessionExtension", "not implemented");
        return true;
    }

    /**
     * extention point for subclasses for doing something before sending an end session request out to core GW by default it does nothing.
     *
     * @param evt
     *
     */

    protected void coreEndSessionExtension(EventImpl evt, SipServletRequest request) {
    }

    /**
     * extention point for subclasses for doing something in the community connected event.
     *
     * @param connectionEvent
     *
     */

    protected void coreCommunityConnectedExtension(ComConnectionEvent connectionEvent) {
    }

    /**
     * extention point for subclasses for doing something in the community disconnected event.
     *
     * @param connectionEvent
     *
     */
    protected void coreCommunityDisconnectedExtension(ComConnectionEvent connectionEvent) {
    }

    /**
     * extention point for subclasses for doing something in the terminate method.
     *
     *
     */
    protected void coreTerminateExtension() {
    }

    /**
     * extention point for subclasses for doing something in the core onInstantMessage method.
     *
     * @param evt
     *
     * @param response
     */
    protected void coreOnInstantMessageExtension(ImEventImpl evt, SipServletResponse response) {
    }

    /**
     * extention point for subclasses for doing something in the core onStartSession method.
     *
     *
     */
    protected void coreOnStartSessionExtension(SessionEventImpl evt) {
    }

    /**
     * extention point for subclasses for doing something in the core onEndSession method.
     *
     *
     */
    protected void coreOnEndSessionExtension(SessionEventImpl evt) {
    }

}
