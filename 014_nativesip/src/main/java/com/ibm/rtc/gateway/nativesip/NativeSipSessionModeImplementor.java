/*
 * Bridges native SIP instant-messaging dialogs and the gateway core in both directions. Incoming
 * INVITE, MESSAGE and BYE requests create, feed and end gateway sessions and reach the core as
 * events, and the core's later results answer the archived requests. The core's startSession,
 * instantMessage and endSession calls become outgoing requests, and their answers return through
 * doResponse. The two sides are linked by shared state: the application session holds the gateway
 * session ID, the gateway session holds the SIP session under a community-specific key, and each
 * outgoing request carries its event. Expiring application sessions are extended unless flagged
 * for invalidation.
 */
package com.ibm.rtc.gateway.nativesip;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.sip.BaseSipSessionImplementor;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;
import com.ibm.rtc.gateway.sip.constants.EndOfLine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipSessionEvent;
import javax.servlet.sip.SipURI;

public class NativeSipSessionModeImplementor extends BaseSipSessionImplementor {
	/**
	 * Prefix of the gateway-session attribute that holds the SIP session. Every use appends the
	 * community name, so each community's implementor keeps its own entry in a shared gateway
	 * session.
	 */
	private static final String SIP_SESSION_ATTRIBUTE = "SIP_SESSION";
	private static final String SESSION_EXPIRED_METHOD_NAME = "sessionExpired"; //$NON-NLS-1$
	/**
	 * Application-session flag. When present, sessionExpired invalidates the session instead of
	 * extending it. It is set before sending a BYE in endSession and after an error answer in
	 * answerPreviousRequests.
	 */
	private static final String INVAL_ON_EXP = "INVALIDATE_UPON_EXP";
	
	/**
	 * SDP body built by createSDPforINVITE and attached to outgoing INVITEs. Until that method
	 * runs, setInviteContent replaces null with an empty body.
	 */
	private byte[] _sdpForInvite = null;
	
	private static final String s_className = NativeSipSessionModeImplementor.class.getName();

	/**
	 * The logger is bound to the class's resource bundle, so message keys such as the warn and err
	 * strings below are looked up there.
	 */
	public final static Logger s_logger = 
		Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(NativeSipSessionModeImplementor.class));

	/**
	 * SIP-session attribute holding the core's start request ID while an outgoing INVITE is
	 * pending. handleInviteResponse removes it on the first final response.
	 */
	protected static final String RTC_START_REQUEST_ID = "RTC_START_REQUEST_ID";
	/**
	 * Set on an outgoing MESSAGE only after it was sent, holding the core's request ID.
	 */
	private static final String RTC_GW_REQUEST_ID = "RTC_GW_REQUEST_ID";

	/**
	 * Only the initial capacity of the SDP buffer; longer bodies still grow it.
	 */
	private static final int SDP_SIZE = 128;
	private static final String NOT_IMPLEMENTED="not implemented".intern();
	private static final String SEND_MESSAGE_METHOD_NAME = "sendMessage";
	private static final String INSTANT_MESSAGE_METHOD_NAME = "instantMessage";
	private static final String CREATE_MESSAGE_REQUEST_METHOD_NAME = "createMessageRequest";
	private static final String DO_MESSAGE_METHOD_NAME = "doMessage";
	private static final String HANDLE_BYE_RESPONSE_METHOD_NAME = "handleByeResponse";
	private static final String END_SESSION_METHOD_NAME = "endSession";
	private static final String START_SESSION_METHOD_NAME = "startSession";
	private static final String ANSWER_PREVIOUS_REQUESTS_METHOD_NAME = "answerPreviousRequests";
	private static final String DO_INVITE_METHOD_NAME = "doInvite";
	private static final String CREATE_BYE_REQUEST_METHOD_NAME = "createByRequest";
	private static final String SEND_BYE_FOR_SESSION_METHOD_NAME = "sendByeForSession";
	
	
	/**
	 * Minutes added by sessionExpired each time an unflagged application session runs out.
	 */
	private static final int DEFAULT_SESSION_EXPIRATION_IN_MINUTES = 60;
	
	
	

	/**
	 * Reads the body of an incoming MESSAGE as text, archives the request under reqID and forwards
	 * it as an IM event. A null body becomes an empty message. A body that can't be read is
	 * answered with 415 and never reaches the archive or the core. The core is only called when
	 * sipMessageExtension returns true, which the base version always does.
	 */
	private void sendMessage(SipServletRequest request, String gwSessID, String reqID, String originatorUser, String destinationUser, GatewaySession gwSession) {
		
		String messageContent = null;
		try {
			messageContent = (String) request.getContent();
			if (messageContent == null) {
				messageContent = "";
			}
		} catch (UnsupportedEncodingException e) {
			s_logger.logp(Level.SEVERE, s_className, SEND_MESSAGE_METHOD_NAME, "UnsupportedEncodingException: {0}", e.getLocalizedMessage());
			SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_UNSUPPORTED_MEDIA_TYPE));
			return;
		} catch (IOException e) {
			s_logger.logp(Level.SEVERE, s_className, SEND_MESSAGE_METHOD_NAME, "IOException: {0}", e.getLocalizedMessage());
			SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_UNSUPPORTED_MEDIA_TYPE));
			return;
		}
		ImEventImpl imEvent = new ImEventImpl(this, gwSessID, reqID,originatorUser, destinationUser, messageContent);
		// The archive entry must exist before the core gets the event, because onInstantMessage
		// answers the request by looking it up under this ID.
		SIPCommonUtils.addRequestToArchive(gwSession, reqID, request);
		if (sipMessageExtension(request, imEvent)) {
			_gwCore.instantMessage(imEvent);
		}
	}
	
	
	
	
	/**
	 * Builds the SDP body for outgoing INVITEs from a host name or address and the SIP port.
	 * Without a configured FQDN, the local host's canonical name is used and its address class
	 * picks IP4 or IP6. If the local host can't be resolved, the loopback address is used in
	 * numeric form. The result is cached in _sdpForInvite, so property changes only take effect
	 * when this method is called again.
	 */
	public void createSDPforINVITE(String address, int transport) {
		Properties props = System.getProperties();

		String ipVersion = "IP4";

		InetAddress host = null;
		// A configured FQDN property replaces the local-host lookup. In that case ipVersion is
		// never derived and keeps its IP4 default.
		String data = props.getProperty("com.ibm.sametime.gateway.fqdn");		//$NON-NLS-1$
		if (data == null) {
			try {
				host = InetAddress.getLocalHost();
				if(Inet4Address.class.isAssignableFrom(host.getClass())) {
					ipVersion = "IP4";
				}
				else if (Inet6Address.class.isAssignableFrom(host.getClass())) {
					ipVersion = "IP6";
				} else {
					s_logger.logp(Level.SEVERE, s_className,
							"createSDPforINVITE", "Unknown address type"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// If the address type is neither IPv4 nor IPv6, the canonical host name is still
				// used, and ipVersion keeps its IP4 default.
				data = host.getCanonicalHostName();
			} catch (UnknownHostException e) {
				s_logger.log(Level.SEVERE, "err.dialog.sip.ip.cannot.resolve",
						e);
				// Fallback path: IP6 is chosen only if the loopback address is an IPv6 address.
				host = InetAddress.getLoopbackAddress();
				if (Inet6Address.class.isAssignableFrom(host.getClass())) {
					ipVersion = "IP6";
				}
				data = host.getHostAddress();
			}

		}
		int port = findPort(transport, props);
		// getBytes uses the platform default charset.
		_sdpForInvite = getSdpForInvite(data, ipVersion, port).getBytes();
	}




	/**
	 * Returns the configured SIP port or a default chosen by transport. For example, with no port
	 * property, transport 1 gives 5061 and transport 0 gives 5060. A property value that isn't a
	 * number makes Integer.valueOf throw NumberFormatException, which is not caught here.
	 */
	private static int findPort(int transport, Properties props) {
		String portAsStr = props.getProperty("com.ibm.sametime.gateway.port");		//$NON-NLS-1$
		// without a configured port, transport 1 uses 5061 and every other transport 5060
		int port = (portAsStr == null ? 
				(transport == 1 ? 5061 : 5060) :
					Integer.valueOf(portAsStr));
		return port;
	}
	

	/**
	 * Assembles SDP lines in the order v, o, s, c, t and then the media line from the owner
	 * connector, each ended by the configured end-of-line string. Example: host.example with IP4
	 * gives 'v=0', 'o=- 0 0 IN IP4 host.example', 's=session', 'c=IN IP4 host.example' and 't=0
	 * 0', followed by the connector's line for the port.
	 */
	private String getSdpForInvite(String address, String ipVersion, int port) {
		// SDP
		String eol=EndOfLine.instance().toString();
		StringBuffer responseData = new StringBuffer(SDP_SIZE);
		responseData.append("v=0"); //$NON-NLS-1$
		responseData.append(eol);
		responseData.append("o=- 0 0 IN ").append(ipVersion).append(' ')		//$NON-NLS-1$
				.append(address).append(eol).append("s=session").append(eol)		//$NON-NLS-1$
				.append("c=IN ").append(ipVersion).append(' ').append(address)		//$NON-NLS-1$
				.append(eol).append("t=0 0").append(eol).append(_ownerConnector.getSdpMessageHeader(port).append(eol));
		return responseData.toString();
	}



	/**
	 * Builds a media line of the form 'm=message <port> sip null'. For port 5060 the text is
	 * 'm=message 5060 sip null'. No end-of-line is appended.
	 */
	protected static StringBuffer getSdpMessageHeader(int port) {
		StringBuffer mSectionHeader = new StringBuffer(32);
		mSectionHeader.append("m=message ").append(port).append(" sip null");		//$NON-NLS-1$	//$NON-NLS-2$
		return mSectionHeader;
	}



	/**
	 * Handles an incoming MESSAGE inside an existing dialog. The gateway session ID is read from
	 * the application session, where doInvite or setSessionProperties stored it. A missing SIP or
	 * application session, or one that throws IllegalStateException, gets a 500. If the session ID
	 * or either user address is missing, the request is answered with 481.
	 */
	@Override
	public void doMessage(SipServletRequest request) {
		
		if (s_logger.isLoggable(Level.FINER)) {
			// Only the character encoding is logged on entry; the body is read later in
			// sendMessage.
			String content = request.getCharacterEncoding();
			s_logger.entering(s_className, DO_MESSAGE_METHOD_NAME, content);
		}
		
		String destinationUser = SIPCommonUtils.getToUserEmail(request);
		String originatorUser = SIPCommonUtils.getFromUserEmail(request);

		SipSession sipSession = request.getSession();
		if (null == sipSession) {
			s_logger.logp(Level.WARNING, s_className, DO_MESSAGE_METHOD_NAME, "request is not connected to any SIP session");
			SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_SERVER_INTERNAL_ERROR));
			return;
		}
		
		String gwSessId;
		try {			
			SipApplicationSession appSession = sipSession.getApplicationSession();
			if (null == appSession) {
				s_logger.logp(Level.WARNING, s_className, DO_MESSAGE_METHOD_NAME, "missing SIP Application session");
				SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_SERVER_INTERNAL_ERROR));
				return;
			}
			gwSessId = (String) appSession.getAttribute("RTC_GW_SESSIONID");
		} catch (IllegalStateException e) {
			s_logger.logp(Level.WARNING, s_className, DO_MESSAGE_METHOD_NAME, "", e);
			SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_SERVER_INTERNAL_ERROR));		
			return;
		}
			
		if (null != gwSessId && null != destinationUser && null != originatorUser) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, DO_MESSAGE_METHOD_NAME, "The session ID is " + gwSessId);
			}

			GatewaySession gwSession = _sessionManager.instantMessage(gwSessId);
			if (null == gwSession) {
				SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_SERVER_INTERNAL_ERROR));
				return;
			}
			// Each incoming MESSAGE gets a fresh request ID. The same ID is the archive key and
			// the event's request ID, which ties the core's answer back to this request.
			String reqID = gwSession.createRequestID();
			sendMessage(request, gwSessId, reqID, originatorUser, destinationUser, gwSession);
			
			if (s_logger.isLoggable(Level.FINER)) {
				s_logger.exiting(s_className, DO_MESSAGE_METHOD_NAME);
			}
		} else {
			s_logger.logp(Level.WARNING, s_className, DO_MESSAGE_METHOD_NAME, "warn.NativeSipSessionModeImplementor.s3", new Object[] { sipSession.getId() });
			SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_CALL_LEG_DONE));
		}
	}
	
	
	
	/**
	 * Always returns the fixed 60-minute default.
	 */
	private static int getSessionExpirationInMinutes() {
		return DEFAULT_SESSION_EXPIRATION_IN_MINUTES;
	}


	

	/**
	 * Accepts an incoming INVITE as the start of an IM session. After the transport check it
	 * resolves both users: the destination in the community owning the address's domain, and the
	 * originator in this community. It then creates a gateway session, archives the INVITE and
	 * stores the links both ways before the core sees the start event. The INVITE isn't answered
	 * here; onStartSession answers it once the core reports the result.
	 */
	@Override
	public void doInvite(SipServletRequest request) throws ServletException, IOException {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, DO_INVITE_METHOD_NAME);
		}
		Community community = _gwCore.getConfigurationManager().getCommunity(_communityName);
		// When handleTransportMismatch returns false, handling ends before any session or event is
		// created.
		if (!SIPCommonUtils.handleTransportMismatch(request, community)) {
			return;
		}
		String destinationUser = SIPCommonUtils.getToUserEmail(request);
		String originatorUser = SIPCommonUtils.getFromUserEmail(request);
		String domain = SIPCommonUtils.getHostNameFromURI(destinationUser);
		Community destinationCommunity = ConfigurationManager.getInstance().getCommunityByDomain(domain);
		UserImpl destinationUserImpl = _userRepository.getUser(destinationUser,
				destinationCommunity.getName());
		UserImpl OriginatorUserImpl = _userRepository.getUser(originatorUser, _communityName);
		// Passing true creates the application session if the request has none, so the attributes
		// set below have a place to go.
		SipApplicationSession applicationSession = request.getApplicationSession(true);

		SipSession sipSession = request.getSession();
		
		String sessionID = sipSession.getId();
		
		// The SIP session ID doubles as the gateway session ID, so both sides share one
		// identifier.
		GatewaySession gwSession = _sessionManager.createSession(sessionID,
				GatewaySession.SessionType.IM, OriginatorUserImpl,
				destinationUserImpl);
		String requestID = gwSession.createRequestID();
		SIPCommonUtils.addRequestToArchive(gwSession, requestID, request);

		// Stored before the core is called, so instantMessage and endSession can find the SIP
		// dialog for this gateway session.
		gwSession.setAttribute(SIP_SESSION_ATTRIBUTE + _communityName, sipSession);

		applicationSession.setAttribute("RTC_GW_SESSIONID", sessionID);
		
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, DO_INVITE_METHOD_NAME,
					"put: GWsessionId: {0} sip application session with id: {1}",
					new Object[] { sessionID, applicationSession.getId() });
		}

		// The event carries the same request ID as the archived INVITE, which is how
		// onStartSession later finds the request to answer.
		SessionEventImpl startSessionEvent = new SessionEventImpl(this,
				6, sessionID, requestID,
				OriginatorUserImpl, destinationUserImpl);
		// The community name stored here is what sendByeForSession later uses to address a BYE.
		SIPCommonUtils.setCommunityNameInSession(applicationSession, community.getName());
		if (sipInviteExtention(request, startSessionEvent)) {
			_gwCore.startSession(startSessionEvent);
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, DO_INVITE_METHOD_NAME);
		}
	}
	
	/**
	 * Hook for subclasses. Returning false keeps the start event from reaching the core and leaves
	 * the archived INVITE unanswered.
	 */
	public boolean sipInviteExtention(SipServletRequest request, EventImpl event) {
		return true;
	}
	
	

	/**
	 * ACKs need no handling here; only entry and exit are logged.
	 */
	@Override
	public void doAck(SipServletRequest request) throws ServletException, IOException {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doAck");
		}
		

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "doAck");
		}

	}



	
	
	/**
	 * Builds a MESSAGE request inside the existing SIP dialog for an IM from the core. The body is
	 * the event's message after convertMessage, sent as UTF-8 plain text, and a null message is
	 * sent as empty text. Returns null when SIPCommonUtils.createRequest gives none. If setting
	 * the content throws, the failure is only logged and the request is returned without the
	 * clearing-house handling.
	 */
	protected SipServletRequest createMessageRequest(SipSession sipSession,
			ImEventImpl event, String applicationSessionId) {
		
		if(s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, CREATE_MESSAGE_REQUEST_METHOD_NAME);
		}
		SipServletRequest req = null;
		String destinationUser = event.getDestinationUser();
		SipURI requestUri = SIPCommonUtils.createURIFromEmail(_sipFactory, destinationUser);	
		
		String originatorUser = event.getOriginatorUser();
		SipURI from = SIPCommonUtils.createURIFromEmail(_sipFactory, originatorUser);
		

		
		
		try {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, CREATE_MESSAGE_REQUEST_METHOD_NAME, "Getting the community whose responsible for " + destinationUser);
			}
			String destinationCommunityName = event.getDestinationCommunityName();
			
			Community comm = ConfigurationManager.getInstance().getCommunity(destinationCommunityName);
			// The destination community's transport decides whether the URIs are marked secure,
			// and the owner connector may override that choice.
			boolean correctType = SIPCommonUtils.isSecured(((RTCServer) comm.getConnection()).getTransport());
			correctType = _ownerConnector.securedExtension(correctType);
			requestUri.setSecure(correctType);
			from.setSecure(correctType);
			
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, CREATE_MESSAGE_REQUEST_METHOD_NAME, "The application session id that we want to set expires is " + applicationSessionId);
			}
			
			req = SIPCommonUtils.createRequest(sipSession, "MESSAGE");
			if (req != null) {
				String message = event.getMessage();
				if (message == null) {
					message = "";
				}
				
				message = convertMessage(message);
				req.setContent(message, "text/plain;charset=UTF-8");
				SIPCommonUtils.handleClearingHouse(req, _ownerConnector.getRequestURI(comm.getName()),
						comm.isClearingHouse());
			}
		
		} catch (UnsupportedEncodingException e) {
			s_logger.logp(Level.SEVERE, s_className, CREATE_MESSAGE_REQUEST_METHOD_NAME, "",e);
		}
		if(s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, CREATE_MESSAGE_REQUEST_METHOD_NAME);
		}
		return req;
	}

	/**
	 * Identity hook; subclasses may rewrite the text before it becomes the MESSAGE body.
	 */
	protected String convertMessage(String message) {
		return message;
	}


	/**
	 * Sends an IM from the core over the SIP dialog bound to the event's gateway session. Every
	 * failure path reports back at once through _sessionManager.onInstantMessage and
	 * _gwCore.onInstantMessage with a status. On success, the answer arrives later through
	 * doResponse and handleResponseToMessage, which read the event attached to the request.
	 */
	public void instantMessage(ImEventImpl event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, INSTANT_MESSAGE_METHOD_NAME);
		}

		if (isSipServiceReady()) {
			// The address is split at the first @ only, and the parts are used for logging alone.
			String[] parsedDestination= event.getDestinationUser().split("@", 2);
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, INSTANT_MESSAGE_METHOD_NAME, "Destination =" + parsedDestination[0] + parsedDestination[1]);
			}
			
			String[] parsedOriginator = event.getOriginatorUser().split("@", 2);
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, INSTANT_MESSAGE_METHOD_NAME, "Orig =" + parsedOriginator[0] + parsedOriginator[1]);
			}
			
			
			String sessID = event.getSessionID();
			GatewaySession session = _sessionManager.getSession(sessID);
			// Same key as in doInvite and setSessionProperties: prefix plus this community's name.
			SipSession sipSession = (SipSession) session.getAttribute(SIP_SESSION_ATTRIBUTE + _communityName);
			
			if (null == sipSession) {
				s_logger.logp(Level.FINE, s_className, INSTANT_MESSAGE_METHOD_NAME, "no sip session was found for session ID " + sessID);
				event.setStatus(7);			
				_sessionManager.onInstantMessage(sessID, _communityName);
				_gwCore.onInstantMessage(event);
				return;
			}
			SipServletRequest request = createMessageRequest(sipSession, event, sessID);

			
			// When this hook returns false, the request isn't sent and the core gets the failure
			// status below.
			boolean correctMessage = coreInstantMessageExtension(event,request);

			boolean isSuccessful = false;
			if (correctMessage) {
				// The event travels on the request so that handleResponseToMessage can update it
				// and return it to the core when the response arrives.
				SIPCommonUtils.setEvent(request, event);
				isSuccessful = SIPCommonUtils.sendMessage(request);	
			}
			
			if (isSuccessful) {
				request.setAttribute(RTC_GW_REQUEST_ID, event.getRequestID());
	        }
			else {
				event.setStatus(1, "Send unsuccessful");
				_sessionManager.onInstantMessage(event.getSessionID(), _communityName);
				_gwCore.onInstantMessage(event);
			}
		} else {
			event.setStatus(8, "Sip service is not ready.");
			_sessionManager.onInstantMessage(event.getSessionID(), _communityName);
			_gwCore.onInstantMessage(event);
		}
	}

		
	
	/**
	 * Starts an outgoing IM session for the core by sending an INVITE in a new application
	 * session. The SIP links are stored only after the send succeeds. If the send fails, the new
	 * application session is invalidated and the core is told at once. On success, the result
	 * reaches the core later from handleInviteResponse.
	 */
	public void startSession(SessionEventImpl event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, START_SESSION_METHOD_NAME);
		}

		if (!isSipServiceReady()) {
			event.setEventStatus(1, "SIP service not ready");
			_gwCore.onStartSession(event);
			return;
		}
		
		String sessID = event.getSessionID();
		SipApplicationSession sipAppSession = _sipFactory.createApplicationSession();		
		SipServletRequest request = createInviteRequest(sipAppSession, event, null);
		SipSession sipSession = request.getSession();		
		// Stored so that a later BYE from sendByeForSession can address the destination community.
		SIPCommonUtils.setCommunityNameInSession(sipAppSession, event.getDestinationCommunityName());		
		// Attaching the event lets the INVITE response handlers report back to the core with the
		// same event.
		SIPCommonUtils.setEvent(request, event);

		if (SIPCommonUtils.sendMessage(request)) {
			setSessionProperties(event.getRequestID(), sessID, sipAppSession, sipSession);
		} else {
			sipAppSession.invalidate();			
			event.setEventStatus(8, "connection is broken");
			_gwCore.onStartSession(event);
		}
	}
	
	

	/**
	 * Records the three links an outgoing dialog needs. The SIP session goes into the gateway
	 * session, which is skipped if that session is gone. The gateway session ID goes into the
	 * application session. The start request ID goes into the SIP session until the INVITE's final
	 * response.
	 */
	protected void setSessionProperties(String requestID, String sessID, SipApplicationSession sipAppSession, SipSession sipSession) {
		GatewaySession s = _sessionManager.getSession(sessID);
		if (s != null) {			
			s.setAttribute(SIP_SESSION_ATTRIBUTE + _communityName, sipSession);
		}		
		sipAppSession.setAttribute("RTC_GW_SESSIONID", sessID);		
		sipSession.setAttribute(RTC_START_REQUEST_ID, requestID);
	}
	
	/**
	 * Routes final responses by the method of the request they answer. Provisional 1xx responses
	 * are dropped, so each handler only sees statuses of 200 or more. CANCEL answers just
	 * invalidate the application session, and responses to unknown methods are logged as warnings.
	 */
	@Override
	public void doResponse(SipServletResponse response) {
		
		String method = response.getRequest().getMethod();
		int statusCode = response.getStatus();
		if (statusCode >= 100 && statusCode < 200) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className,
						"doResponse", "ignore SIP messages in the range of 100-200");
			}
			return;
		}

		if (method.equals("INVITE")) {
			handleInviteResponse(response);
		} else if (method.equals("BYE")) {
			handleByeResponse(response);
		} else if(method.equals("CANCEL")) {//CANCEL request answer
			response.getApplicationSession().invalidate();
		} else if(method.equals("MESSAGE")) {
			handleResponseToMessage(response, statusCode);		
		} else if(method.equals("INFO")) {
			handleResponseToInfo();
		} 
		else {
			s_logger.logp(Level.WARNING, s_className,
					"doResponse", "warn.NativeSipSessionModeImplementor.s2", new Object[] { method });
		}	
	}

	/**
	 * Finishes a BYE this side sent. The application session is invalidated whatever the status.
	 * Then the SIP link is removed from the gateway session and the end is reported. If the BYE
	 * carried the core's event, set in endSession, the report goes through endSessionToCore.
	 * Otherwise it goes only to the session manager, as for BYEs from sendByeForSession.
	 */
	private void handleByeResponse(SipServletResponse response) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className,	HANDLE_BYE_RESPONSE_METHOD_NAME);
		}

		SipSession sipSession = response.getSession();
		SipApplicationSession appSession = sipSession.getApplicationSession();
		
		// Read before invalidate below, because attributes of an invalidated application session
		// can't be read.
		String sessionID = (String) appSession.getAttribute("RTC_GW_SESSIONID");
		GatewaySession gwSession = _sessionManager.getSession(sessionID);
		SessionEventImpl sessionEvent = (SessionEventImpl) SIPCommonUtils
				.getEvent(response.getRequest());

		if (sessionEvent != null) {
			sessionEvent.setStatus(SIPCommonUtils.getGwStatus(response), "");
		}

		appSession.invalidate();


		if (gwSession == null) {
			//session has ended
			return;
		}
		SipSession storedSipSession = (SipSession)gwSession.getAttribute(SIP_SESSION_ATTRIBUTE + _communityName);
		gwSession.removeAttribute(SIP_SESSION_ATTRIBUTE + _communityName);
		// Only logged; the attribute was removed either way.
		if (storedSipSession != sipSession && s_logger.isLoggable(Level.FINE)) {
			s_logger.logp(Level.FINE, s_className, HANDLE_BYE_RESPONSE_METHOD_NAME, "couldn't delete the session from the hashtable:" + storedSipSession);
		}
		if (sessionEvent == null) {
			_sessionManager.onEndSession(sessionID, _communityName);
		} else {
			endSessionToCore(sessionEvent);
		}
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, HANDLE_BYE_RESPONSE_METHOD_NAME);
		}
	}

	/**
	 * Splits final INVITE responses at 300. 2xx is acknowledged and reported as started, and 3xx
	 * to 6xx go to inviteErrorResponse. The pending start request ID is cleared first in both
	 * cases.
	 */
	private void handleInviteResponse(SipServletResponse response) {
		int statusCode = response.getStatus();
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "handleInviteResponse");
		}

		SipSession sipSession = response.getSession();
		sipSession.removeAttribute(RTC_START_REQUEST_ID);

		if (statusCode < 300) {
			handleSuccessInviteResponse(response, sipSession);
		} else {

			inviteErrorResponse(response, sipSession);
		}
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "handleInviteResponse");
		}
	}


	/**
	 * Sends the ACK for a 2xx answer and reports to the core with the event startSession attached
	 * to the INVITE. Status 0 follows a sent ACK. If the ACK can't be sent, the dialog's
	 * application session is invalidated and the core gets a failure status with the reason text.
	 */
	private void handleSuccessInviteResponse(SipServletResponse response, 
			SipSession sipSession) {
		
		SipServletRequest ack = response.createAck();
		boolean isSuccessful = SIPCommonUtils.sendMessage(ack);
		
		SessionEventImpl sessionEvent = (SessionEventImpl) SIPCommonUtils.getEvent(response.getRequest());
				
		if (isSuccessful){
			sessionEvent.setStatus(0, "");
			_gwCore.onStartSession(sessionEvent);
		}
		else {
			sipSession.getApplicationSession().invalidate();
			sessionEvent.setStatus(8, "ACK couldn't be sent");
			_gwCore.onStartSession(sessionEvent);
		}
	}

	/**
	 * Reports a rejected outgoing INVITE to the core with the mapped gateway status and the SIP
	 * reason phrase, unless the request carries no event. It then removes the SIP link from the
	 * gateway session and invalidates the application session. Invalidation comes last because the
	 * session ID must first be read from the application session.
	 */
	protected void inviteErrorResponse(SipServletResponse response, SipSession sipSession) {
		SessionEventImpl sessionEvent;		
		sessionEvent = (SessionEventImpl) SIPCommonUtils.getEvent(response.getRequest());
		if (sessionEvent != null) {			
			sessionEvent.setStatus(SIPCommonUtils.getGwStatus(response), response.getReasonPhrase());
			_gwCore.onStartSession(sessionEvent);
		} else {
			s_logger.log(Level.WARNING, "dialog.sip.unknown.call");
		}

		String sessionID = (String) sipSession.getApplicationSession().getAttribute("RTC_GW_SESSIONID");
		GatewaySession gwSession = _sessionManager.getSession(sessionID);
		if (gwSession != null) {
			gwSession.removeAttribute(SIP_SESSION_ATTRIBUTE + _communityName);
		} 
		
		sipSession.getApplicationSession().invalidate();
	}

	/**
	 * INFO responses need no action beyond FINEST logging.
	 */
	private void handleResponseToInfo() {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "handleResponseToInfo", this.NOT_IMPLEMENTED);
		}
	}

	/**
	 * Ends a session on the core's request by sending a BYE on the stored SIP dialog. Failures
	 * before or during the send are reported at once through endSessionToCore. After a successful
	 * send, the report waits for handleByeResponse. The flag is set before sending so that
	 * sessionExpired invalidates this dialog rather than extending it.
	 */
	public void endSession(SessionEventImpl event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, END_SESSION_METHOD_NAME);
		}
		if (isSipServiceReady()) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, END_SESSION_METHOD_NAME, "The sip service is ready");
			}
			String sessID = event.getSessionID();
			SipSession sipSession = (SipSession) _sessionManager.getSession(sessID).getAttribute(SIP_SESSION_ATTRIBUTE + _communityName);
			if (sipSession == null) {
				s_logger.logp(Level.WARNING, s_className, END_SESSION_METHOD_NAME,
						"Unable to find SIP session.");
				event.setEventStatus(1, "SIP session not found");
				endSessionToCore(event);
				return;
			}

			SipServletRequest request = createByeRequest(sipSession, event.getDestinationCommunityName());

			if (request == null) {
				event.setEventStatus(1, "BYE request is null");
				endSessionToCore(event);
			} else {
				sipSession.getApplicationSession().setAttribute(INVAL_ON_EXP, Boolean.TRUE);
				SIPCommonUtils.setEvent(request, event);
				boolean isSuccessful = SIPCommonUtils.sendMessage(request); 

				if (!isSuccessful) {
					event.setStatus(1, "Send unsuccessful");
					endSessionToCore(event);
				}
			}
		} else {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, END_SESSION_METHOD_NAME, "The sip service is not ready");
			}
			
			event.setStatus(1);
			endSessionToCore(event);
		}
	}
	
	/**
	 * Tells the core first and then the session manager, both for the event's session ID.
	 */
	private void endSessionToCore(SessionEventImpl sessionEvent) {
		_gwCore.onEndSession(sessionEvent);
		_sessionManager.onEndSession(sessionEvent.getSessionID(), _communityName);
	}
	

	/**
	 * Handles a BYE from the remote side. When the application session carries a gateway session
	 * ID, the gateway session is ended and the core gets an end event with status 0. An unknown
	 * gateway session gets 404, and a failed end gets 500; both leave the application session
	 * valid. Otherwise, or after success, the BYE is answered 200 and the application session is
	 * invalidated.
	 */
	@Override
	public void doBye(SipServletRequest request) throws ServletException, IOException {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doBye");
		}
		SipApplicationSession appSession = 
			request.getSession().getApplicationSession();
		
		String sessionID = (String) appSession.getAttribute("RTC_GW_SESSIONID");
		
		if (sessionID != null) {			
			UserImpl originatoruser = null;
			UserImpl destinationUser = null;
			GatewaySession gwSession = _sessionManager.getSession(sessionID);

			if (null == gwSession) {
				SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_NOT_FOUND, "GATEWAY SESSION NOT FOUND"));
				return;
			}
			
			// When this community is the destination side, the users are swapped, so the event's
			// originator is always the user on this community's side.
			if (gwSession.getOrigCommunityName().equals(_communityName)) {
				//bye is received from a client connected to this community 
				originatoruser = gwSession.getOriginatorUserDetails();
				destinationUser = gwSession.getDestinationUserDetails();
			} else {
				assert(gwSession.getDestCommunityName().equals(_communityName));
				originatoruser = gwSession.getDestinationUserDetails();
				destinationUser = gwSession.getOriginatorUserDetails();
			}
			String requestID = gwSession.createRequestID();
			SessionEventImpl sessionEvent = new SessionEventImpl(this,
					7, sessionID, requestID,
					originatoruser, destinationUser);

			sessionEvent.setStatus(0, "end of session");
			// A null result means the session manager couldn't end the session; the core isn't
			// told then.
			if (null == _sessionManager.endSession(sessionID)) {
				request.createResponse(SipServletResponse.SC_SERVER_INTERNAL_ERROR).send();
				return;
			}
			_gwCore.endSession(sessionEvent);
		}
		SIPCommonUtils.sendMessage(request.createResponse(SipServletResponse.SC_OK));
		appSession.invalidate();
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "doBye");
		}
 	
	}



	/**
	 * Logs the new SIP session's ID at FINER; nothing is stored.
	 */
	public void sessionCreated(SipSessionEvent se) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "sessionCreated", "session with id "
					+ se.getSession().getId());
		}
		se.getSession().getApplicationSession();
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "sessionCreated");
		}
	}


	
	@Override
	public void sessionDestroyed(SipApplicationSessionEvent arg0) {	
		
	}

	/**
	 * Decides what happens to an expiring application session based on the INVALIDATE_UPON_EXP
	 * flag. Flagged sessions are invalidated. All others get another 60 minutes, so idle dialogs
	 * stay alive until closed explicitly. IllegalStateException, as thrown for an already
	 * invalidated session, is only logged.
	 */
	@Override
	public void sessionExpired(SipApplicationSessionEvent ev) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, SESSION_EXPIRED_METHOD_NAME);
		}
		try {
			SipApplicationSession sipAppSession = ev.getApplicationSession();
			if (sipAppSession.getAttribute(INVAL_ON_EXP) != null) {
				sipAppSession.invalidate();				
				return;
			} else {
				sipAppSession.setExpires(getSessionExpirationInMinutes());

				if (s_logger.isLoggable(Level.FINER)) {
					s_logger.logp(Level.FINER, s_className, SESSION_EXPIRED_METHOD_NAME, " but extended again:"
							+ sipAppSession.getId());
				}
			}
		} catch (IllegalStateException e) {
			s_logger.logp(Level.WARNING, s_className, SESSION_EXPIRED_METHOD_NAME,
					"was unable to invalidate session " + e.getLocalizedMessage());
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, SESSION_EXPIRED_METHOD_NAME);
		}

	}

	/**
	 * Builds an INVITE from the event's originator to its destination in the given application
	 * session. The request URI is the owner connector's URI for the destination community, passed
	 * through uriForRequestExtension. The body is the cached SDP. The response argument is only
	 * forwarded to getDestUser.
	 */
	protected SipServletRequest createInviteRequest(SipApplicationSession sipAppSession, EventImpl sEvent, SipServletResponse response) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "createInviteRequest");
		}
		String originatorUser = sEvent.getOriginatorUser();
		String destinationUser = getDestUser(sEvent, response);
		SipURI destinationSIPUri = SIPCommonUtils.createURIFromEmail(_sipFactory, destinationUser);
		SipURI originatorSIPUri = SIPCommonUtils.createURIFromEmail(_sipFactory, originatorUser);	
		String communityName = sEvent.getDestinationCommunityName();
		SipURI  uri = _ownerConnector.getRequestURI(communityName);
		SipURI uri2 = _ownerConnector.uriForRequestExtension(uri, destinationSIPUri);
		
		SipServletRequest request = _sipFactory.createRequest(sipAppSession, "INVITE", originatorSIPUri, destinationSIPUri);

		request.setRequestURI(uri2);
		setInviteContent(request, communityName);

				
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "createInviteRequest");
		}
		return request;
	}

	/**
	 * Returns the event's destination address, or null when the event is null.
	 */
	protected String getDestUser(EventImpl sEvent, SipServletResponse response) {
		String destinationUser = null;
		if (sEvent != null) {
			destinationUser = sEvent.getDestinationUser();
		}
		return destinationUser;
	}

	/**
	 * Creates an in-dialog BYE on the given SIP session and points its request URI at the
	 * destination community. A null community name yields null, which endSession reports as a
	 * failure. When the connector has no URI for the community, one is created from the core's
	 * community entry.
	 */
	protected SipServletRequest createByeRequest(SipSession sipSession, String communityName) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, CREATE_BYE_REQUEST_METHOD_NAME);
		}
		if (communityName == null) {
			s_logger.logp(Level.WARNING, s_className, CREATE_BYE_REQUEST_METHOD_NAME,
					"event sent from core miss the destination community name");
			return null;
		}
		SipURI requestUri =_ownerConnector.getRequestURI(communityName);
		if (requestUri == null) {
			Community comm = (Community) _gwCore.getCommunities().get(communityName);
			requestUri = _ownerConnector.createRequestURI(comm); 
		}
		SipServletRequest request = sipSession.createRequest("BYE");
		request.setRequestURI(requestUri);
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, CREATE_BYE_REQUEST_METHOD_NAME);
		}
		return request;
	}

	/**
	 * Attaches the cached SDP as application/sdp. If createSDPforINVITE hasn't run, an empty body
	 * is cached and used, and later INVITEs reuse it until that method runs.
	 */
	protected void setInviteContent(SipServletRequest request, String communityName) {

		if (_sdpForInvite == null) {
			_sdpForInvite = "".getBytes();
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, s_className,
						"setInviteContent", "got null sdp for community: " + communityName);
			}
		}
		try {
			request.setContent(_sdpForInvite, "application/sdp");				
		} catch (UnsupportedEncodingException e) {
			s_logger.log(Level.SEVERE, "err.dialog.sip.exception", e);
		}
	}

	/**
	 * Receives the core's result for an incoming MESSAGE and answers the archived request with the
	 * mapped SIP status. For an error status, answerPreviousRequests returns the response, and a
	 * BYE is sent on its dialog to close the session from this side.
	 */
	public void onInstantMessage(ImEventImpl event) {
		String sessID = event.getSessionID();
		GatewaySession gatewaySession = _sessionManager.getSession(sessID);
		_sessionManager.onInstantMessage(sessID, _communityName);
		SipServletResponse response = answerPreviousRequests(gatewaySession, event.getRequestID(), event.getStatus());
		
		if (response != null) {			
			sendByeForSession(response.getSession(), sessID);
		}
	}



	/**
	 * Removes the archived request with this ID from the gateway session and answers it with the
	 * SIP status mapped from the gateway status, adding a Reason header on errors. A null ID or a
	 * missing entry is only logged and returns null. A status of 300 or more flags the application
	 * session, sets it to expire in 2 minutes and returns the response; success returns null.
	 */
	private SipServletResponse answerPreviousRequests(GatewaySession gatewaySession,
			String requestID, int gwStatusCode) {		
		
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, ANSWER_PREVIOUS_REQUESTS_METHOD_NAME, new Object[] { gatewaySession.getSessionID(), requestID, gwStatusCode });		
		}
		if (requestID == null) {
			s_logger.logp(Level.WARNING, s_className,
					"answerPreviousRequests", 
					"Got null request ID. Cannot process it");
		} else {
			SipServletRequest request = SIPCommonUtils.removeRequestFromArchive(gatewaySession, requestID);
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "answerPreviousRequests", "The request id in the response is: " + requestID);
			}
			if (request == null) {
				s_logger.logp(Level.SEVERE, s_className, ANSWER_PREVIOUS_REQUESTS_METHOD_NAME, "");				
			} else {
				if (s_logger.isLoggable(Level.FINEST)) {
					s_logger.logp(Level.FINEST, s_className, "answerPreviousRequests", "returning status:" + SIPCommonUtils.getSipStatus(gwStatusCode));
				}
				int statusCode = SIPCommonUtils.getSipStatus(gwStatusCode);
				SipServletResponse response = request.createResponse(statusCode);
				SIPCommonUtils.addReasonHdrOnError(response, gwStatusCode);
				SIPCommonUtils.sendMessage(response);
				
				// error answers: let the application session expire shortly and invalidate it then
				if (statusCode >= 300) {
					SipApplicationSession sipAppSession = request.getApplicationSession();
					sipAppSession.setAttribute(INVAL_ON_EXP, Boolean.TRUE);
					sipAppSession.setExpires(2);
					return response;
				}
				
			}
		}
		return null;
		
	}
	

	/**
	 * Only tells the session manager that this community is done with the session; no SIP traffic
	 * is sent.
	 */
	public void onEndSession(SessionEventImpl event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "onEndSession", event);
		}
		String sessionID = event.getSessionID();
		_sessionManager.onEndSession(sessionID, _communityName);
	}


	/**
	 * Receives the core's result for an incoming INVITE. The users are resolved again and stored
	 * on the gateway session, and a non-zero status removes the gateway session. The archived
	 * INVITE is then answered with the mapped status. For an error answer, expiry is shortened to
	 * 1 minute, overriding the 2 set in answerPreviousRequests, and the flag makes sessionExpired
	 * drop the session then.
	 */
	public void onStartSession(SessionEventImpl event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "onStartSession");
		}

		int statusCode = event.getStatus();		
		String sessionID = event.getSessionID();
		GatewaySession gwSession = _sessionManager.getSession(sessionID);
		UserImpl originatorUser = _userRepository.getUser(event.getOriginatorUser(),_communityName); 
		UserImpl destinationUser = _userRepository.getUser(event.getDestinationUser(), event.getDestinationCommunityName());
		
		if (gwSession == null) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST,  s_className,  "onStartSession", "The gateway session is null");
			}
			return;
		}
		

		gwSession.setOriginatorUserDetails(originatorUser);
		gwSession.setDestinationUserDetails(destinationUser);
				
		if (statusCode!=0) {
			_sessionManager.removeSession(gwSession);
		}
		try {
			SipServletResponse response = answerPreviousRequests(gwSession, event.getRequestID(), statusCode);
			
			if (response!=null) {
				SipSession sipSession = response.getSession();
				sipSession.getApplicationSession().setExpires(1);
			}
		} catch (IllegalStateException e) {
			if (s_logger.isLoggable(Level.FINER)) {
				s_logger.logp(Level.FINER, s_className, "onStartSession", "was unable to send bye message:" + e.getLocalizedMessage());
			}
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "onStartSession");
		}
	}
	
	/**
	 * Completes an outgoing MESSAGE. The event attached in instantMessage gets the gateway status
	 * and description derived from the response, and the session manager and core are both told.
	 * Afterwards, a 408 or 481 response ends the whole session.
	 */
	private void handleResponseToMessage(SipServletResponse response, int statusCode) {
		SipServletRequest request = response.getRequest();
		SipSession sipSession = response.getSession();
		SipApplicationSession appSession = sipSession.getApplicationSession();
		String sessionID = (String) appSession.getAttribute("RTC_GW_SESSIONID");
		
		ImEventImpl event = (ImEventImpl) SIPCommonUtils
				.getEvent(request);
		
		event.setStatus(SIPCommonUtils.getGwStatus(response), SIPCommonUtils.getGwStatusDesc(response));
		
		_sessionManager.onInstantMessage(sessionID, _communityName);
		_gwCore.onInstantMessage(event);
		
		//if we failed to send the message, probably the other side closed the session
		handleSessionCloseIfNeeded(response, sipSession, statusCode);
		
	}

	/**
	 * Ends the gateway session after a 408 or 481 answer to a MESSAGE; any other status returns at
	 * once. An end event with status 0 is built with the users in this community's order. A BYE is
	 * sent and the core is told only if the session manager actually ends the session.
	 */
	private void handleSessionCloseIfNeeded(SipServletResponse response,
			SipSession sipSession, int statusCode) {
		if (statusCode != SipServletResponse.SC_REQUEST_TIMEOUT && statusCode != SipServletResponse.SC_CALL_LEG_DONE
				) {
			return;
		}
		 
		SipApplicationSession appSession = sipSession.getApplicationSession();			
		String sessionID = (String) appSession.getAttribute("RTC_GW_SESSIONID");

		GatewaySession gwSession = _sessionManager.getSession(sessionID);
		if (gwSession == null) {
			return;
		}
		UserImpl originatorUser = null;
		UserImpl destinationUser = null;
		
		if (gwSession.getOrigCommunityName().equals(_communityName)) {
			originatorUser = gwSession.getOriginatorUserDetails();
			destinationUser = gwSession.getDestinationUserDetails();
		} else {
			assert(gwSession.getDestCommunityName().equals(_communityName));
			originatorUser = gwSession.getDestinationUserDetails();
			destinationUser = gwSession.getOriginatorUserDetails();
		}
		String requestID = gwSession.createRequestID();
		SessionEventImpl event = new SessionEventImpl(this,
				7, sessionID, requestID,
				originatorUser, destinationUser);

		event.setStatus(0, "session ended by other user");
		if (null == _sessionManager.endSession(sessionID)) {
			//session already ended
			return;
		}		
		sendByeForSession(sipSession, sessionID);
		_gwCore.endSession(event);
	}

	/**
	 * Sends a BYE on the dialog without attaching an event, so its response takes
	 * handleByeResponse's session-manager-only path. The finally block removes the SIP link from
	 * the gateway session whether or not the BYE could be built or sent.
	 */
	private void sendByeForSession(SipSession sipSession,
			String sessionID) {
		if (null == sipSession ) {
			return;
		}

		try {
			// The community name is the one doInvite or startSession stored on the application
			// session.
			SipServletRequest byeRequest = createByeRequest(sipSession, SIPCommonUtils.getCommunityNameFromSession(sipSession.getApplicationSession()));
			SIPCommonUtils.sendMessage(byeRequest);
		} catch (IllegalStateException e) {
			s_logger.logp(Level.WARNING, s_className,
					SEND_BYE_FOR_SESSION_METHOD_NAME,
					"was unable to send bye message" + e.getLocalizedMessage());
		} finally {
			GatewaySession gwSession = _sessionManager.getSession(sessionID);
			if (gwSession != null) {
				gwSession.removeAttribute(SIP_SESSION_ATTRIBUTE + _communityName);			
			}
		}
	}

	/**
	 * Extended in subclasses.
	 */
	protected boolean sipMessageExtension(SipServletRequest request, ImEventImpl event) {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "sipMessageExtension", this.NOT_IMPLEMENTED);
		}
		return true;
	}

	protected void sipResponseExtension(SipServletResponse response, EventImpl event) {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "sipResponseExtension", this.NOT_IMPLEMENTED);
		}	
	}
	
	
	/**
	 * Returning false makes instantMessage skip the send and report failure to the core.
	 */
	protected boolean coreInstantMessageExtension(ImEventImpl event, SipServletRequest request) {
		s_logger.entering(s_className, "coreInstantMessageExtension");
		return true;
	}
	
	protected void coreCommunityConnectedExtension(ComConnectionEvent event) {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "coreCommunityConnectedExtension", this.NOT_IMPLEMENTED);
		}	
	}
	protected void coreCommunityDisconnectedExtension(ComConnectionEvent event) {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "coreCommunityDisconnectedExtension", this.NOT_IMPLEMENTED);
		}	
	
	}
	
	protected void coreTerminateExtension() {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "coreterminateExtension", this.NOT_IMPLEMENTED);
		}
	}
	
	
	protected void coreOnInstantMessageExtension(ImEventImpl event, SipServletResponse response) {
		
	}
	
	protected void coreOnStartSessionExtension(EventImpl event) {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "coreStartSessionExtension", this.NOT_IMPLEMENTED);
		}	
	}
	protected void coreOnEndSessionExtension(EventImpl event) {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "coreOnEndSessionExtension", this.NOT_IMPLEMENTED);
		}
	}
		


	/**
	 * Closes every session affected by a community going away. When the event comes from the
	 * owner's presence service, end-session events are first sent for both lists through
	 * SIPCommonUtils. Then, for any source, each listed session loses its SIP link and archived
	 * requests, and a BYE is sent where a dialog was linked.
	 */
	@Override
	public void communityDisconnected(ComConnectionEvent event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "communityDisconnected");
		}
		List sendersIn = event.getDestSessions();
		List sendersOut = event.getOrigSessions();
		if (event.getSource() == _ownerConnector.getService(ServiceType.PRESENCE)) {
			SIPCommonUtils.sendEndSessionForList(sendersIn, _sessionManager, _gwCore, this);
			SIPCommonUtils.sendEndSessionForList(sendersOut, _sessionManager, _gwCore, this);
		}
		
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className,
					"communityDisconnected", "Looping over the out sessions - sessions that sip got from out side");
		}
		disconnectList(sendersIn);
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className,
					"communityDisconnected", "Going over the loop of in sessions - sessions that Sip Community has issued");
		}

		disconnectList(sendersOut);
	}



	@Override
	public void communityConnected(ComConnectionEvent event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.logp(Level.FINER, s_className, "communityConnected", "entered");
		}
	}



	/**
	 * Walks a list of gateway session IDs; a null list does nothing. Each ID must still be known
	 * to the session manager. The SIP session is read before its attribute is removed, so the BYE
	 * can still be sent on it.
	 */
	private void disconnectList(List senders) {
		if (senders == null) {
			return;
		}
		for (int i=0, stop=senders.size(); i < stop; i++){
			String sessionID = (String) senders.get(i);
			GatewaySession gwSess = _sessionManager.getSession(sessionID);
			SipSession sipSession = (SipSession) gwSess.getAttribute(SIP_SESSION_ATTRIBUTE + _communityName);
			gwSess.removeAttribute(SIP_SESSION_ATTRIBUTE + _communityName);
			SIPCommonUtils.removeRequestsMap(gwSess);
			if ( sipSession != null) {
				sendByeForSession(sipSession, sessionID);
			}
		}
	}

	@Override
	public void doInfo(SipServletRequest arg0) throws ServletException, IOException {
 // we don't support INFO messages as for now
	}

	public void doCancel(SipServletRequest arg0) throws ServletException, IOException {
		 //we don't support CANCEL messages as for now
	}


	@Override
	public void sessionCreated(SipApplicationSessionEvent arg0) {
	}




	@Override
	public void sessionDidActivate(SipApplicationSessionEvent arg0) {
		
	}




	@Override
	public void sessionWillPassivate(SipApplicationSessionEvent arg0) {
		
	}







	public void sessionDestroyed(SipSessionEvent arg0) {
		
	}







	public void sessionWillPassivate(SipSessionEvent arg0) {
		
	}







	/**
	 * A SIP session that is activated after passivation is not resumed. A BYE is sent on it if one
	 * can be created, and the session is invalidated either way.
	 */
	public void sessionDidActivate(SipSessionEvent se) {
		SipSession sess = se.getSession();
		if (sess == null) {
			return;
		}
		SipServletRequest byeRequest = SIPCommonUtils.createRequest(sess, "BYE");
		if (byeRequest != null) {
			SIPCommonUtils.sendMessage(byeRequest);
		}
		sess.invalidate();
	}



	@Override
	public void terminate() {
	}






	@Override
	public void coreIsReady() {
		
	}

}
