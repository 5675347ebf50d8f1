package com.ibm.rtc.gateway.vp.im;

import com.ibm.collaboration.realtime.gateway.event.SessionEvent;
import com.ibm.rtc.gateway.common.GatewayReturnCodeMessages;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.session.SessionManager;
import com.ibm.rtc.gateway.vp.login.VPServerLogin;
import com.ibm.rtc.gateway.vp.login.VPServerLoginListener;
import com.ibm.rtc.gateway.vp.login.VPServerLoginManager;
import com.ibm.rtc.gateway.vp.tk.im.IMEvent;
import com.ibm.rtc.gateway.vp.tk.im.IMService;
import com.ibm.rtc.gateway.vp.tk.im.IMServiceListener;
import com.ibm.rtc.gateway.vp.tk.im.IMSession;
import com.ibm.rtc.gateway.vp.tk.im.IMSessionListener;
import com.ibm.rtc.gateway.vp.util.LocateServerListner;
import com.ibm.rtc.gateway.vp.util.VPUtil;
import com.ibm.rtc.gateway.vp.util.resolve.EmailResolver;
import com.ibm.rtc.gateway.vp.util.resolve.EmailResolverListener;
import com.ibm.rtc.gateway.vp.util.resolve.STIdResolver;
import com.ibm.rtc.gateway.vp.util.resolve.STIdResolverListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The component which listens for IM events from the Core and processes them. This component sends event to Core as well. It implements
 * a singleton pattern.
 * 
 */
public class VPInstantMessageImpl implements ImService, ImListener, EmailResolverListener, STIdResolverListener, IMSessionListener,
        IMServiceListener, VPServerLoginListener, LocateServerListner {

    /**
     * Sametime code sent on close when the Core reports gateway status 5; it is used only by
     * getSTErrorCode.
     */
    private static final int ST_UNAUTHORIZED_ACTION = -2147483583;

    /**
     * Attribute keys on the GatewaySession. Each handler re-finds its IMSession, ST session and
     * pending start event by the core session ID, so these keys must stay the same in every
     * method.
     */
    private static final String VP_IM_SESSION_ATTR_NAME = "VP IM session";
    private static final String ST_SESSION_ATTR_NAME = "ST session";
    private static final String START_SESSION_EVENT_ATTR_NAME = "VP start session event";

    // Marks a GW session that was created for an IM session opened from ST.
    private static final String VP_CREATED_SESSION_ATTR_NAME = "Session created by VP";

    /**
     * Community custom property name. getFailureMessage reads it only when the bundle text is null
     * or empty.
     */
    private static final String IM_FAILURE_MSG_CUSTOM_PROP_NAME = "im failure message";
    private static final String DEFAULT_IM_FAILURE_MSG = "Your message has not been delivered. Please verify that the recipient is online.";
    private final static String IM_FAILURE_MSG_PROP_KEY = "im.failure.message";

    private static String s_className = VPInstantMessageImpl.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil
            .getRsrcBundleName(VPInstantMessageImpl.class));

    private static ResourceBundle s_resourceBundle = ResourceBundle.getBundle("com.ibm.rtc.gateway.vp.im.im");

    private transient SessionManager _sessionManager = SessionManager.getInstance();
    private transient EmailResolver _emailResolver = EmailResolver.getInstance();
    private transient STIdResolver _stIdResolver = STIdResolver.getInstance();
    private transient VPServerLoginManager _loginManager = VPServerLoginManager.getInstance();
    private transient CoreManager _coreManager = CoreManager.getInstance();
    private transient UserRepository _userRepository = UserRepository.getInstance();

    /**
     * Built eagerly when the class loads. The constructor registers with the login manager, so the
     * singleton already hears server logins before any caller uses getInstance().
     */
    private static VPInstantMessageImpl s_instance = new VPInstantMessageImpl();

    /**
     * Private constructor.
     */
    private VPInstantMessageImpl() {
        // Registering here is what makes serverLoggedIn attach this object to every logged-in
        // server's IM service. Without it no IM from Sametime would reach the gateway.
        _loginManager.addServerLoginListener(this);
    }

    /**
     * Gets the instance of this IM class.
     *
     * @return The instance of this IM class.
     */
    public static VPInstantMessageImpl getInstance() {
        return s_instance;
    }

    /**
     * {@inheritDoc}
     */
    public void serverLoggedIn(VPServerLogin serverLogin) {
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "serverLoggedIn", "Listening to IM events " + serverLogin.toString());
        }
        // Attaches to the IM component of each server that logs in, so inbound IMs on any server
        // reach imReceived.
        STSession stSession = serverLogin.getSTSession();
        IMService imService = (IMService) (stSession.getCompApi("com.ibm.rtc.gateway.vp.tk.im.IMComp"));
        imService.addIMServiceListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public void serverLoggedOut(VPServerLogin serverLogin) {
        // Mirrors serverLoggedIn. It detaches from the server's IM component so a logged-out
        // session no longer delivers events here.
        STSession stSession = serverLogin.getSTSession();
        IMService imService = (IMService) (stSession.getCompApi("com.ibm.rtc.gateway.vp.tk.im.IMComp"));
        imService.removeIMServiceListener(this);
    }

    /**
     * Starts an IM session for the user. This method will be notified of the start session decision from the Core and will process whether
     * this call will proceed or not.
     *
     * @param sessionInfo The IM session info.
     */
    public void startSession(SessionEventImpl sessionInfo) {

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "startSession", sessionInfo.toString());
        }

        // Outbound flow, Core to ST: save the event, resolve the email, locate the home server,
        // open the IMSession, then imOpened or openIMFailed answers the Core with the saved event.
        String coreSessionID = sessionInfo.getSessionID();
        String requestID = sessionInfo.getRequestID();
        String destinationUser = sessionInfo.getDestinationUser();

        GatewaySession gwSession = _sessionManager.getSession(coreSessionID);
        // The Core must create the GW session before it calls here. If there is none, the same
        // event is returned at once with status 7.
        if (gwSession == null) {

            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "startSession", "session does not exist, returning to core " + sessionInfo.toString());
            }

            // Notify Core of an error during start session.
            sessionInfo.setStatus(7);
            _coreManager.onStartSession(sessionInfo);
            return;
        }

        // Save the event for later.
        gwSession.setAttribute(START_SESSION_EVENT_ATTR_NAME, sessionInfo);

        // Resolve the email address.
        _emailResolver.resolve(destinationUser, this, coreSessionID, requestID);
    }

    /**
     * Handles the start session request from the connector.
     *
     * @param sessionInfo The session information.
     */
    public void onStartSession(SessionEventImpl sessionInfo) {

        // The Core's answer to a start request that came from ST (see stIdResolved). Status 0
        // accepts the waiting IMSession, and any other status removes the GW session and closes
        // the IMSession with the mapped ST code.
        String coreSessionID = sessionInfo.getSessionID();
        GatewaySession gwSession = _sessionManager.getSession(coreSessionID);
        if (gwSession == null) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "onStartSession", "The GW Session is not found: " + sessionInfo);
            }
            return;
        }

        // Set by imReceived for sessions opened from ST. The switch below dereferences it without
        // a null check.
        IMSession stIMSession = (IMSession) gwSession.getAttribute(VP_IM_SESSION_ATTR_NAME);

        int gwStatus = sessionInfo.getStatus();
        int stStatus = getSTErrorCode(gwStatus);
        if (s_logger.isLoggable(Level.FINEST)) {
            StringBuilder traceMsg = new StringBuilder(gwSession.toString());
            traceMsg.append(sessionInfo.toString()).append(", error code description: ").append(
                    GatewayReturnCodeMessages.getInstance().getGwDesc(gwStatus));
            s_logger.logp(Level.FINEST, s_className, "onStartSession", traceMsg.toString());
        }

        // Statuses 12 and default do the same thing; 12 only logs at a different level. Example:
        // status 12 closes with -2147475455, while status 3 falls to the default and closes with
        // -2147483642.
        switch (gwStatus) {

        case 0:
            stIMSession.accept(); // notifies the other side that the session is open
            break;

        case 12:
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, "onStartSession",
                        "The status of the partner is DND. STError code is  " + stStatus + " - " + STError.getMessageString(stStatus));
            }
            _sessionManager.removeSession(gwSession);
            stIMSession.close(stStatus);
            break;

        default: // unknown status
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "onStartSession",
                        "The gateway partner status is unknown. STError code is  " + stStatus + " - " + STError.getMessageString(stStatus));
            }
            _sessionManager.removeSession(gwSession);
            stIMSession.close(stStatus);
        }
    }

    /**
     * Sends an IM to the partner.
     *
     * @param imEvent The IM event to send.
     */
    public void instantMessage(ImEventImpl imEvent) {

        // Forwards one Core IM to the partner, then always acknowledges it to the Core: status 0
        // when sent, or status 7 when the channel is missing or closed.
        String coreSessionID = imEvent.getSessionID();
        GatewaySession gwSession = _sessionManager.getSession(coreSessionID);
        if (gwSession == null) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "instantMessage", "The GW Session is not found: " + coreSessionID);
            }
            return;
        }
        IMSession stIMSession = (IMSession) gwSession.getAttribute(VP_IM_SESSION_ATTR_NAME);

        // return the event without processing it if the channel is closed
        if (stIMSession == null || !stIMSession.isOpen()) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "instantMessage", "Failed to send IM to ST because the channle is closed. " + imEvent
                        + gwSession);
            }
            // Session activity is recorded on the failure path too, so the session manager sees
            // the attempt even though no text was sent.
            _sessionManager.onInstantMessage(coreSessionID, _loginManager.getCommunity().getName());
            imEvent.setStatus(7, "VP channel is closed");
            _coreManager.onInstantMessage(imEvent);
            return;
        }

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "instantMessage", "Sending IM GW->ST " + imEvent);
        }
        // Send the IM.
        stIMSession.sendText(imEvent.getMessage());
        _sessionManager.onInstantMessage(coreSessionID, _loginManager.getCommunity().getName());

        // acknowledge processing of the event.
        imEvent.setStatus(0);
        _coreManager.onInstantMessage(imEvent);
    }

    /**
     * Notifies the Core when an IM was sent.
     *
     * @param imEvent The IM event.
     */
    public void onInstantMessage(ImEventImpl imEvent) {

        // The Core's result for an IM that came from ST. A non-zero status sends a failure text
        // back to the ST sender.
        int gwStatus = imEvent.getStatus();
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "onInstantMessage", imEvent);
        }

        String coreSessionID = imEvent.getSessionID();
        GatewaySession gwSession = _sessionManager.getSession(coreSessionID);
        if (gwSession == null) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "onInstantMessage", "The GW Session is not found: " + coreSessionID);
            }
            return;
        }

        if (gwStatus != 0) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "onInstantMessage", "IM failed, sending error message to user " + gwSession);
            }
            sendErrorMessage(gwSession, gwStatus);
        }

        _sessionManager.onInstantMessage(coreSessionID, _loginManager.getCommunity().getName());
    }

    /**
     * Ends the IM session with the recipient.
     *
     * @param sessionInfo The ending session info.
     */
    public void endSession(SessionEventImpl sessionInfo) {

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "endSession", sessionInfo.toString());
        }

        String coreSessionID = sessionInfo.getSessionID();
        GatewaySession gwSession = _sessionManager.getSession(coreSessionID);
        // When the session is missing, the session manager is still told and the Core gets status
        // 7, so the Core always receives an answer to endSession.
        if (gwSession == null) {

            // IM session ended or does not exist. Notify Core of an error.

            _sessionManager.onEndSession(coreSessionID, _loginManager.getCommunity().getName());
            // notify Core
            sessionInfo.setStatus(7);

            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "endSession", sessionInfo.toString());
            }

            _coreManager.onEndSession(sessionInfo);
            return;
        }

        // The session may not carry an IMSession yet if the email or home server lookup is still
        // pending; the close below is skipped in that case.
        IMSession stIMSession = (IMSession) gwSession.getAttribute(VP_IM_SESSION_ATTR_NAME);

        // End the session.
        int reason = sessionInfo.getStatus();
        // The Core's status is mapped to an ST code for the close reason. Example: status 10
        // closes with 0 and 12 closes with -2147475455; anything else unmapped closes with
        // -2147483642.
        if (stIMSession != null) {
            stIMSession.close(getSTErrorCode(reason));
        }

        _sessionManager.onEndSession(coreSessionID, _loginManager.getCommunity().getName());

        // notify Core
        sessionInfo.setStatus(0);
        _coreManager.onEndSession(sessionInfo);
    }

    /**
     * Notifies the Core that the session has ended.
     *
     * @param sessionInfo The ending session info.
     */
    public void onEndSession(SessionEventImpl sessionInfo) {

        if (s_logger.isLoggable(Level.FINEST)) {
            StringBuilder traceMsg = new StringBuilder(sessionInfo.toString());
            traceMsg.append(", error code description: ").append(GatewayReturnCodeMessages.getInstance().getGwDesc(sessionInfo.getStatus()));
            s_logger.logp(Level.FINEST, s_className, "onEndSession", traceMsg.toString());
        }
        _sessionManager.onEndSession(sessionInfo.getSessionID(), _loginManager.getCommunity().getName());
    }

    /**
     * Called if an IM channel was created by the partner.
     *
     * @param imEvent The IM event.
     */
    public void imReceived(IMEvent imEvent) {

        // The partner is trying to open an IM session with the gateway user.
        IMSession stIMSession = imEvent.getIMSession();

        // Create a GW session for this IM session
        String coreSessionID = GwUtil.getInstance().getUniqueID();

        // Create the destination in the core format - e.g. email+community
        STId stDestinationUser = stIMSession.getToUser();
        // The destination is kept in Core form, email plus community, so the Core can route it.
        String destEmail = VPUtil.convertExternalUserToEmail(stDestinationUser.getId());
        String destCommunity = stDestinationUser.getCommunityName();
        UserImpl coreDestinationUser = _userRepository.getUser(destEmail, destCommunity);

        // The originator is null until stIdResolved fills it in after resolving the sender.
        GatewaySession gwSession = _sessionManager.createSession(coreSessionID, GatewaySession.SessionType.IM, null, coreDestinationUser);
        gwSession.setDestCommunityName(destCommunity);

        // we need to set the core session ID, because VP will use it when receiving events like text messages and closing sessions.
        stIMSession.setCoreSessionID(coreSessionID);

        gwSession.setAttribute(VP_IM_SESSION_ATTR_NAME, stIMSession);
        // Only the key's presence matters. handleIMFromST and handleEndSessionFromST test for
        // non-null to decide which side is the originator.
        gwSession.setAttribute(VP_CREATED_SESSION_ATTR_NAME, "");

        if (s_logger.isLoggable(Level.FINEST)) {
            StringBuilder traceMsg = new StringBuilder("ST->GW, sending to resolver. ");
            traceMsg.append(stIMSession).append(", core session ID:").append(coreSessionID);
            s_logger.logp(Level.FINEST, s_className, "imReceived", traceMsg.toString());
        }

        // Resolve the email address of the user. After we resolve it, the stIdResolved() method will be notified with the result.
        // we need to use a dummy request ID because the session was created by ST so no start session event was used.

        String dummyRequestID = "";

        STId stUserID = stIMSession.getFromUser().getId();
        // The sender's ST id is resolved to an email. The chat continues in stIdResolved, or is
        // dropped in stIdResolveFailed.
        _stIdResolver.resolve(stUserID, this, coreSessionID, dummyRequestID);
    }

    /**
     * Called once the IM channel was opened. This event is only received if the IM session was open by a call to IMSession.open().
     *
     * @param imEvent The IM event.
     */
    public void imOpened(IMEvent imEvent) {

        String coreSessionID = imEvent.getIMSession().getCoreSessionID();
        GatewaySession gwSession = _sessionManager.getSession(coreSessionID);
        if (gwSession == null) {

            if (s_logger.isLoggable(Level.FINE)) {
                StringBuilder traceMsg = new StringBuilder(100);
                traceMsg.append("The GW Session is not found: ").append(coreSessionID);
                traceMsg.append(' ').append(imEvent.getIMSession());

                s_logger.logp(Level.FINE, s_className, "imOpened", traceMsg.toString());
            }

            return;
        }

        /* Remove and get the saved start session event. */
        SessionEventImpl sessionInfo = (SessionEventImpl) gwSession.removeAttribute(START_SESSION_EVENT_ATTR_NAME);
        sessionInfo.setStatus(0);

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "imOpened", "GW session: " + gwSession + ", event: " + sessionInfo);
        }

        _coreManager.onStartSession(sessionInfo);
    }

    /**
     * Called if an attempt to open an IM channel has failed.
     *
     * @param imEvent The IM event.
     */
    public void openIMFailed(IMEvent imEvent) {

        int reason = imEvent.getReason();
        String coreSessionID = imEvent.getIMSession().getCoreSessionID();
        GatewaySession gwSession = _sessionManager.getSession(coreSessionID);
        if (gwSession == null) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "openIMFailed", "The GW Session was not found for: " + coreSessionID);
            }
            return;
        }

        // Unlike imOpened, a missing saved event is tolerated here and the callback just returns.
        SessionEventImpl sessionInfo = (SessionEventImpl) gwSession.removeAttribute(START_SESSION_EVENT_ATTR_NAME);
        if (sessionInfo == null) {
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, "openIMFailed", "The session event was not on the GW session: " + gwSession);
            }

            return;
        }

        // Example: -2147483635 becomes 2 and -2147475455 becomes 12; any unlisted reason becomes
        // 8.
        int gwErrorCode = getGWErrorCode(reason);
        sessionInfo.setStatus(gwErrorCode);
        if (s_logger.isLoggable(Level.FINE)) {
            StringBuilder traceMsg = new StringBuilder("Open IM failed due to: ");
            traceMsg.append(STError.getMessageString(reason)).append(", GW session: ").append(gwSession).append(", event: ").append(
                    sessionInfo);
            s_logger.logp(Level.FINE, s_className, "openIMFailed", traceMsg.toString());
        }

        _coreManager.onStartSession(sessionInfo);
    }

    /**
     * Called if the partner has sent a text message to the gateway user.
     *
     * @param imEvent The IM event.
     */
    public void textReceived(IMEvent imEvent) {

        // The partner has sent a text to the gateway user
        IMSession stIMSession = imEvent.getIMSession();
        String coreSessionID = stIMSession.getCoreSessionID();
        // This goes through instantMessage, not getSession, so session activity is recorded for
        // the lookup. A null result means the session expired or ended.
        GatewaySession gwSession = _sessionManager.instantMessage(coreSessionID);
        if (gwSession == null) { // The gw session is no longer valid.
            // send message to ST to indicate that the message couldn't be delivered
            String failureMsg = getFailureMessage(-1);
            // The original ST session might not exist or might have been terminated.
            STSession stSession = (_loginManager.getRandomServerForNewRequest()).getSTSession();
            if (s_logger.isLoggable(Level.FINE)) {
                StringBuilder traceMsg = new StringBuilder(500);
                traceMsg.append("GW session is terminated, sending error message to user ");
                traceMsg.append(stIMSession).append(", core session ID: ").append(coreSessionID);
                traceMsg.append(", failure massage: ").append(failureMsg);
                s_logger.logp(Level.FINE, s_className, "textReceived", traceMsg.toString());
            }
            // Only the constructor is called; sending happens through ErrorMessageSender as built.
            // The sender and receiver are the IMSession's, so the failure text goes back to the ST
            // user who wrote.
            new ErrorMessageSender(failureMsg, // message
                    stIMSession.getFromUser(), // sender
                    stIMSession.getToUser(), // receiver
                    stSession); // to be used for sending the IM to ST
            return;
        }

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "textReceived", gwSession.toString());
        }

        handleIMFromST(gwSession, imEvent.getText());
    }

    /**
     * Notifies the connector that the partner has closed the IM channel.
     *
     * @param imEvent The IM event.
     */
    public void imClosed(IMEvent imEvent) {

        IMSession stIMSession = imEvent.getIMSession();
        String coreSessionID = stIMSession.getCoreSessionID();
        // End the session in the session manager
        GatewaySession gwSession = _sessionManager.endSession(coreSessionID);
        // Remove self from IMSession listeners.
        stIMSession.removeIMSessionListener(this);

        if (gwSession == null) {
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, "imClosed", "Session " + coreSessionID + " is already terminated, discarding request");
            }
            return;
        } else if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "imClosed", gwSession.toString());
        }

        handleEndSessionFromST(gwSession, imEvent.getReason());
    }

    // ////////////// Email resolver //////////////////

    /**
     * Notifies the connector that the email address was resolved to an STId.
     *
     * @param email The email address.
     * @param id The STId of the user.
     * @param sessionID The core session ID.
     * @param requestID The request ID.
     */
    public void emailResolved(String email, STId id, String sessionID, String requestID) {

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "emailResolved", new Object[] { email, id, sessionID, requestID });
        }

        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        if (gwSession == null) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "emailResolved", "GW session not found for: " + sessionID);
            }
            return;
        }

        // This is the event saved by startSession. It is passed on through the locate request's
        // state array to serverLocated.
        SessionEvent sessionInfo = (SessionEvent) gwSession.getAttribute(START_SESSION_EVENT_ATTR_NAME);

        // We have resolved the email, now look up the home server for the user. The request will continue
        // when serverLocated() or locatedServerFailed() is notified of the result.
        handleStartSessionFromCore(gwSession, sessionInfo, id);

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "emailResolved");
        }
    }

    /**
     * Notifies the connector that the email address could not be resolved to an STId.
     *
     * @param email The email address.
     * @param reason The reason for failing to resolve the email address. These would be STError return code.
     * @param sessionID The core session ID.
     * @param requestID The request ID.
     */
    public void emailResolveFailed(String email, int reason, String sessionID, String requestID) {

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "emailResolveFailed", new Object[] { email, reason, sessionID, requestID });
        }

        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        if (gwSession == null) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "emailResolveFailed", "GW session not found for: " + sessionID);
            }
            return;
        }

        // This assumes startSession saved the event. A missing event would throw on setStatus.
        SessionEventImpl sessionInfo = (SessionEventImpl) gwSession.removeAttribute(START_SESSION_EVENT_ATTR_NAME);
        sessionInfo.setStatus(getGWErrorCode(reason));
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "emailResolveFailed", "GW session: " + gwSession + ", event: " + sessionInfo);
        }

        _coreManager.onStartSession(sessionInfo);

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "emailResolveFailed");
        }
    }

    // /////////////// ST Id resolver ///////////////////

    /**
     * Notifies the connector that the STId was resolved to an email address.
     *
     * @param stId The STId of the user.
     * @param email The email address.
     * @param sessionID The core session ID.
     * @param requestID The request ID.
     */
    public void stIdResolved(STId stId, String email, String sessionID, String requestID) {

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "stIdResolved", new Object[] { stId, email, sessionID, requestID });
        }

        GatewaySession gwSession = _sessionManager.getSession(sessionID);
        if (gwSession == null) {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "stIdResolved", "The GW Session is not found: " + sessionID);
            }

            return;
        }

        IMSession stIMSession = (IMSession) gwSession.getAttribute(VP_IM_SESSION_ATTR_NAME);
        // Listening starts only after resolution, so text arriving earlier on this IMSession would
        // not reach textReceived.
        stIMSession.addIMSessionListener(this);
        UserImpl origUser = _userRepository.getUser(email, stIMSession.getFromUser().getCommunityName());
        gwSession.setOriginatorUserDetails(origUser);
        // Type 6 asks the Core to start the session. The Core's answer arrives in onStartSession,
        // which accepts or closes the IMSession.
        SessionEventImpl sessionInfo = new SessionEventImpl(this, 6, sessionID, gwSession.createRequestID(),
                origUser, gwSession.getDestinationUserDetails());
        _coreManager.startSession(sessionInfo);

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "stIdResolved");
        }
    }

    /**
     * Notifies the connector that the STId could not be resolved into an email address.
     *
     * @param stId The STId to resolve.
     * @param reason The reason for failing to resolve the STId.
     * @param sessionID The core session ID.
     * @param requestID The request ID.
     */
    public void stIdResolveFailed(STId stId, int reason, String sessionID, String requestID) {

        // No Core event is sent on this path. The session is just dropped, and gwSession may be
        // null if it was already removed.
        GatewaySession gwSession = _sessionManager.getSession(sessionID);

        if (s_logger.isLoggable(Level.FINE)) {
            StringBuilder traceMsg = new StringBuilder("Failed to resolve: ");
            traceMsg.append(stId).append(" for reason: ").append(reason).append(", description: ").append(STError.getMessageString(reason));
            traceMsg.append(", GW session: ").append(gwSession);
            s_logger.logp(Level.FINE, s_className, "stIdResolveFailed", traceMsg.toString());
        }

        // Done with this request, remove the GW session.
        _sessionManager.removeSession(gwSession);
    }

    /**
     * Notifies the Core on the protocol implemented by the connector.
     */
    public int getProtocolType() {
        return VPUtil.getProtocolType();
    }

    /**
     * Not implemented by this connector.
     */
    public void terminate() {
        // Not implemented
    }

    /**
     * Completes a start session request by looking up the home server for the user.
     *
     * @param gwSession The GW session.
     * @param sessionInfo The start session event info.
     * @param resUser The user to start the IM session with.
     */
    private void handleStartSessionFromCore(GatewaySession gwSession, SessionEvent sessionInfo, STId resUser) {

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "handleStartSessionFromCore", new Object[] { gwSession, sessionInfo, resUser });
        }

        // The order matters: serverLocated and locatedServerFailed read index 0 as the
        // GatewaySession and index 1 as the SessionEventImpl.
        Object[] stateObj = new Object[] { gwSession, sessionInfo }; // These objects would be passed back to
        // serverLocated() or locatedServerFailed().
        _loginManager.getHomeServerForNewRequest(this, resUser, stateObj);

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "handleStartSessionFromCore");
        }
    }

    /**
     * Handles an IM from the partner by sending an OnInstantMessageEvent to the Core.
     *
     * @param gwSession The GW session.
     * @param text The IM text.
     */
    private void handleIMFromST(GatewaySession gwSession, String text) {

        // Whent the core gets an IM event it needs a destination format -
        // e.g. user@example.com+community2 and not the actual user ID
        UserImpl destination;
        UserImpl originator;

        // Roles depend on who opened the chat. For ST-opened sessions the ST side is the
        // originator. For Core-opened sessions the ST side is the stored destination, so the two
        // are swapped.
        if (gwSession.getAttribute(VP_CREATED_SESSION_ATTR_NAME) != null) {
            // the session was created by ST so the originator is the user we need.
            originator = gwSession.getOriginatorUserDetails();
            destination = gwSession.getDestinationUserDetails();
        } else {
            // in this case the session was created by VP and if we hit this path it was by the other user responding to the IM
            originator = gwSession.getDestinationUserDetails();
            destination = gwSession.getOriginatorUserDetails();
        }

        ImEventImpl coreIMEvent = new ImEventImpl(this, gwSession.getSessionID(), gwSession.createRequestID(), originator, destination, text);
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "handleIMFromST", coreIMEvent.toString());
        }

        _coreManager.instantMessage(coreIMEvent);
    }

    /**
     * Handles an IM session closure from the partner by sending an OnEndSessionEvent to the Core.
     *
     * @param gwSession The GW session.
     * @param reason The reason for closing the IM session.
     */
    private void handleEndSessionFromST(GatewaySession gwSession, int reason) {

        // Whent the core gets an IM event it needs a destination format -
        // e.g. user@example.com+community2 and not the actual user ID
        UserImpl destination;
        UserImpl originator;

        if (gwSession.getAttribute(VP_CREATED_SESSION_ATTR_NAME) != null) {
            // the session was created by ST so the originator is the user we need.
            originator = gwSession.getOriginatorUserDetails();
            destination = gwSession.getDestinationUserDetails();
        } else {
            // in this case the session was created by VP and if we hit this path it was by the other user responding to the IM
            originator = gwSession.getDestinationUserDetails();
            destination = gwSession.getOriginatorUserDetails();
        }

        int gwReason = getGWErrorCode(reason);

        String message = STError.getMessageString(reason);
        // Type 7 tells the Core the session ended. It carries both the mapped GW reason and the ST
        // message for the original code.
        SessionEventImpl coreEndSessionEvent = new SessionEventImpl(this, 7, gwSession.getSessionID(),
                gwSession.createRequestID(), originator, destination, gwReason, message);
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "handleEndSessionFromST", coreEndSessionEvent.toString());
        }

        _coreManager.endSession(coreEndSessionEvent);
    }

    /**
     * Sends an error message to the partner.
     *
     * @param gwSession The GW session.
     * @param returnCode The GW return code.
     */
    private void sendErrorMessage(GatewaySession gwSession, int returnCode) {
        String failureMsg = getFailureMessage(returnCode);

        IMSession stIMSession = (IMSession) gwSession.getAttribute(VP_IM_SESSION_ATTR_NAME);
        if (s_logger.isLoggable(Level.FINER)) {
            StringBuilder traceMsg = new StringBuilder(failureMsg);
            traceMsg.append(' ').append(gwSession).append(GatewayReturnCodeMessages.getInstance().getGwDesc(returnCode));
            s_logger.logp(Level.FINER, s_className, "sendErrorMessage", traceMsg.toString());
        }

        // An open channel is reused. Otherwise the ST session saved by serverLocated is tried
        // first, then any logged-in server.
        if (stIMSession.isOpen()) { // we can still send the message using the IM session
            stIMSession.sendText(failureMsg);
        } else { // we need to get an ST session

            STSession stSession = (STSession) gwSession.getAttribute(ST_SESSION_ATTR_NAME);
            if (stSession == null) {
                // The original ST session might not exist or might have been terminated.
                stSession = (_loginManager.getRandomServerForNewRequest()).getSTSession();
            }

            new ErrorMessageSender(failureMsg,
                    // sender
                    stIMSession.getFromUser(),
                    // receiver
                    stIMSession.getToUser(),
                    // session
                    stSession);
        }
    }

    /**
     * Maps an Sametime error code to its GW counter part.
     *
     * @param errorCode The ST error code.
     * @return The GW error code.
     */
    private int getGWErrorCode(int errorCode) {
        int returnCode;

        // Example: 0 maps to 0 and -2147483127 maps to 13; unlisted codes map to 8. This is not
        // the exact inverse of getSTErrorCode. For instance, GW 2 maps to ST -2147483642, which
        // maps back to 8.
        switch (errorCode) {
        case -2147483635:
            returnCode = 2;
            break;

        case -2147483631:
            returnCode = 4;
            break;

        case -2147483127:
            returnCode = 13;
            break;

        case -2147475455:
            returnCode = 12;
            break;

        case 0:
            returnCode = 0;
            break;

        default:
            returnCode = 8;
            break;
        }
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "getGWErrorCode", "GW error code: " + returnCode + ", ST error code: " + errorCode);
        }

        return returnCode;
    }

    /**
     * Maps a GW error code to its ST counter part.
     *
     * @param gwCode The GW error code.
     * @return The ST error code.
     */
    private int getSTErrorCode(int gwCode) {
        int errorCode;

        // Example: 5 maps to ST_UNAUTHORIZED_ACTION and 10 maps to 0; every other code, including
        // 0, maps to -2147483642.
        switch (gwCode) {
        case 5:
            errorCode = ST_UNAUTHORIZED_ACTION;
            break;

        case 9:
            errorCode = -2147483584;
            break;

        case 10:
            errorCode = 0;
            break;

        case 12:
            errorCode = -2147475455;
            break;

        case 13:
            errorCode = -2147483127;
            break;

        default:
            errorCode = -2147483642;
            break;
        }

        if (s_logger.isLoggable(Level.FINEST)) {
            StringBuilder traceMsg = new StringBuilder(100);
            traceMsg.append("ST error code: ").append(errorCode).append(" - ").append(STError.getMessageString(errorCode));
            traceMsg.append(", GW error code: ").append(gwCode).append(" - ").append(
                    GatewayReturnCodeMessages.getInstance().getGwDesc(gwCode));
            s_logger.logp(Level.FINEST, s_className, "getSTErrorCode", traceMsg.toString());
        }

        return errorCode;
    }

    /**
     * Returns the failure message.
     *
     * @param returnCode The reason for not delivering the IM.
     * @return The failure message.
     */
    private String getFailureMessage(int returnCode) {
        String message = null;

        // Only GW code 13 gets the fixed too-long text. Other codes try the bundle, then the
        // community custom property, then DEFAULT_IM_FAILURE_MSG, each taken only when the one
        // before is null or empty.
        if (returnCode == 13) {
            message = "Your message is too long and has not been delivered.";
        } else {
            message = s_resourceBundle.getString(IM_FAILURE_MSG_PROP_KEY);
        }

        // check for a custom property for this community.
        if (null == message || message.equals("")) {
            message = VPServerLoginManager.getInstance().getCommunity().getCustomPropertyValue(IM_FAILURE_MSG_CUSTOM_PROP_NAME);
        }

        if (null == message || message.equals("")) {
            message = DEFAULT_IM_FAILURE_MSG;
        }

        return message;

    }

    // LocateServerListener implementation.

    /**
     * Notifies the connector that the ST server for the user could not be located.
     *
     * @param stUserId The STID of the user.
     * @param args The arguments for processing the start session request.
     */
    public void locatedServerFailed(STId stUserId, Object[] args) {

        // Index 1 is the event from handleStartSessionFromCore. Status 3 reports the failed lookup
        // to the Core.
        SessionEventImpl sessionInfo = (SessionEventImpl) args[1];
        if (s_logger.isLoggable(Level.FINE)) {
            s_logger.logp(Level.FINE, s_className, "locatedServerFailed", sessionInfo.toString());
        }
        sessionInfo.setStatus(3);
        sessionInfo.setReason("Falied to locate ST server for IM");

        // The GW session may have been removed while the lookup was pending.
        GatewaySession gwSession = _sessionManager.getSession(sessionInfo.getSessionID());
        if (gwSession != null) {
            gwSession.removeAttribute(sessionInfo.getRequestID());
        }

        // notify CORE of failure
        _coreManager.onStartSession(sessionInfo);

    }

    /**
     * Notifies the connector of the ST server for the user.
     *
     * @param serverLogin The server login of the user's home server, or null if it is excluded.
     * @param stIdPartner The STID of the user.
     * @param args The arguments for processing the start session request.
     */
    public void serverLocated(VPServerLogin serverLogin, STId stIdPartner, Object[] args) {

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "serverLocated", new Object[] { serverLogin, stIdPartner, args });
        }

        GatewaySession gwSession = (GatewaySession) args[0];
        SessionEventImpl sessionInfo = (SessionEventImpl) args[1];

        // Check if the server is excluded.
        if (null == serverLogin) {
            sessionInfo.setStatus(15);
            String reason = "Falied to send a message due to " + GatewayReturnCodeMessages.getInstance().getGwDesc(15);
            sessionInfo.setReason(reason);

            if (s_logger.isLoggable(Level.FINE)) {
                StringBuilder traceMsg = new StringBuilder(100);
                traceMsg.append("The home server ").append(serverLogin).append(" of user ").append(stIdPartner).append(
                        " is excluded. ").append(sessionInfo);
                s_logger.logp(Level.FINE, s_className, "serverLocated", traceMsg.toString());
            }

            // 1. remove pending start session request from gateway session
            gwSession.removeAttribute(sessionInfo.getRequestID());

            // 2. notify CORE of failure
            _coreManager.onStartSession(sessionInfo);
            return;
        }

        // 1. Get the TK session of the server
        STSession tkSession = serverLogin.getSTSession();

        // 2. Start an IM session with the user

        IMService imService = (IMService) (tkSession.getCompApi("com.ibm.rtc.gateway.vp.tk.im.IMComp"));

        // The sender is the Core originator in ST form. Encryption is left to the server.
        IMSession stIMSession = imService.createIMSession(VPUtil.getSTUserInstance(sessionInfo.getOriginatorUser(), sessionInfo
                .getOriginatorCommunityName()), stIdPartner, EncLevel.ENC_LEVEL_DONT_CARE, 1);

        // This must be set before open(), because imOpened and openIMFailed find the GW session by
        // this ID.
        stIMSession.setCoreSessionID(sessionInfo.getSessionID());

        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "serverLocated", "Request going to server: " + serverLogin);
        }

        // Attributes and the listener are set before open() so the open result can find the
        // session and reaches this object.
        gwSession.setAttribute(VP_IM_SESSION_ATTR_NAME, stIMSession);
        gwSession.setAttribute(ST_SESSION_ATTR_NAME, tkSession);
        stIMSession.addIMSessionListener(this);

        stIMSession.open(); // the result is reported to imOpened() or openIMFailed().

        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "serverLocated");
        }

    }

}
