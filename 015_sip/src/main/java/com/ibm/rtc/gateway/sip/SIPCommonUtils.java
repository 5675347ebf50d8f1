package com.ibm.rtc.gateway.sip;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.Connection;
import com.ibm.rtc.gateway.common.GatewayReturnCodeMessages;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.SessionService;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.dto.interfaces.ConnectionType;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.session.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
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

public class SIPCommonUtils {

	/** requests map attribute name */
	private static final String REQUESTS_MAP_TOKEN = "REQUESTS_MAP";

	/** Logger string */
	private static final String s_className = SIPCommonUtils.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(SIPCommonUtils.class));

	private static GatewayReturnCodeMessages s_gwReturnCodeMessages = GatewayReturnCodeMessages.getInstance();	

	/**
	 * get SIP status from Gateway status
	 * @param gwStatus Gateway status code
	 * @return the corresponding SIP status
	 */
	public static int getSipStatus(int gwStatus) {
		// The gateway codes 0, 12, 13 and 14 map to fixed SIP statuses; any other code becomes
		// 500, so this is not a lossless inverse of getGwStatus(int).
		int sipStatus = 0;

		switch (gwStatus) {
		case 0:
			sipStatus = 200;
			break;
		case 12:
			sipStatus = 480;
			break;
		case 13:
			sipStatus = 513;
			break;
		case 14:
			sipStatus = 504;
			break;
		default:
			sipStatus = 500;
			break;
		}

		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "getSipStatus", "The SIP status is " + sipStatus);

		return sipStatus;
	}

	/**
	 * gets the Gateway status code
	 * @param response the SIP response
	 * @return the Gateway status code
	 */
	public static int getGwStatus(SipServletResponse response) {
		String gwReason = response.getHeader("Reason");
		int gwCode = 0;
		// A Reason value of one character or less is ignored and the code falls back to the SIP
		// status line.
		if (gwReason != null && gwReason.length() > 1) { 
			gwCode = extractCodeFromReasonHdr(gwReason);
			// Zero means the header held no number, so the SIP status is used instead; a parsed
			// negative number also falls through to it.
			if (gwCode > 0) {
				return gwCode;
			}
		}
		return getGwStatus(response.getStatus());
	}

	/**
	 * Extracts the error code from a reason header value
	 * @param headerVal a header value
	 * @return the error code or zero if failed for any reason
	 */
	private static int extractCodeFromReasonHdr(String headerVal) {
		int gwCode = 0;
		try {
			// A leading number ended by a space is taken first, so "12 - text" yields 12; the '-'
			// form is only tried when no space follows a non-empty prefix.
			int idx = headerVal.indexOf(' ');
			if (idx > 0) {
				gwCode = Integer.valueOf(headerVal.substring(0, idx));
				return gwCode;
			} 

			idx = headerVal.indexOf('-');
			// A header with no space and no '-' after the first character leaves the code at zero,
			// which callers read as "no code".
			if (idx > 0) { 
				gwCode = Integer.valueOf(headerVal.substring(0, idx));
			} 

		} catch (NumberFormatException e){
			return 0;
		}

		return gwCode;
	}

	/**
	 * Gets the Gateway error message from the SIP response
	 * @param response the SIP response
	 * @return the Gateway error message
	 */
	public static String getGwStatusDesc(SipServletResponse response) {

		int gwCode = getGwStatus(response);
		return s_gwReturnCodeMessages.getGwDesc(gwCode);
	}

	/**
	 * Gets the Gateway status code from the SIP status code
	 * @param sipStatus the SIP status code
	 * @return the Gateway status code
	 */
	public static int getGwStatus(int sipStatus) {
		// Every 1xx and 2xx status counts as success (0); any status not listed below becomes the
		// generic code 1.
		if (sipStatus >= 100 && sipStatus < 300) {
			return 0;
		}

		if (sipStatus == 480) {
			return 12;
		}

		if (sipStatus == 513) {
			return 13;
		}
		
		if (sipStatus == 504) {
			return 14;
		}

		return 1;
	}

	/**
	 * adds Gateway error code to the "Reason" header of the response
	 * @param response the SIP response
	 * @param gwStatus the Gateway error code to add
	 */
	public static void addReasonHdrOnError(SipServletResponse response, int gwStatus) {
		// Success adds no header, so a Reason header on a response always carries a non-zero
		// gateway code in the form "N - ..." that extractCodeFromReasonHdr reads back.
		if (gwStatus != 0) {
			response.addHeader("Reason", Integer.toString(gwStatus) + " - Sametime Gateway internal error code.");
		}
	}

	/**
	 * Reads the SIP URI and creates a UserId out of it. 
	 * @param uri The SIP URI
	 * @return UserId
	 */
	public static String getEmailFromURI(SipURI uri) {
		// A URI with no user part is passed as null to the StringBuilder constructor, which
		// throws, so only user@host URIs are accepted here.
		final StringBuilder sb = new StringBuilder(uri.getUser());
		sb.append('@');
		sb.append(uri.getHost());
		return sb.toString();
	}

	/**
	 * Gets the local side user id
	 * @param session The SIP session
	 * @return the user id
	 */
	public static String getLocalUserEmail(SipSession session) {
		// The cast throws ClassCastException when the party URI is not a SIP URI, for example a
		// tel URI; the same holds for the three methods below.
		SipURI fromUri = (SipURI)session.getLocalParty().getURI();
		return getEmailFromURI(fromUri);
	}

	/**
	 * Gets the remote side user id
	 * @param session The SIP session
	 * @return the user id
	 */
	public static String getRemoteUserEmail(SipSession session) {
		SipURI fromUri = (SipURI)session.getRemoteParty().getURI();
		return getEmailFromURI(fromUri);
	}

	/**
	 * Gets the To user id from a SIP message
	 * @param sipMessage The SIP message
	 * @return Email of user being subscribed to
	 */
	public static String getToUserEmail(SipServletMessage sipMessage) {
		SipURI toUri = (SipURI)sipMessage.getTo().getURI();
		return getEmailFromURI(toUri);
	}

	/**
	 * Gets the From user id from a SIP message
	 * @param sipMessage The SIP message
	 * @return Email of subscriber (watchee)
	 */
	public static String getFromUserEmail(SipServletMessage sipMessage) {
		SipURI fromUri = (SipURI)sipMessage.getFrom().getURI();
		return getEmailFromURI(fromUri);
	}

	/**
	 * Reads the UserId and finds the user name part of it. 
	 * @param userId The UserId
	 * @return user name
	 */
	public static String getUserNameFromURI(String userId) {
		if (userId.indexOf('@') < 0) {
			throw new IllegalArgumentException("not an email:"+userId);
		}
		// The limit of 2 splits at the first '@' only, so "a@b@c" gives user "a" and host "b@c".
		return userId.split("@", 2)[0];
	}

	/**
	 * Reads the UserId and finds the host name part of it. 
	 * @param userId The UserId
	 * @return the host name
	 */
	public static String getHostNameFromURI(String userId) {
		if (userId.indexOf('@') < 0) {
			throw new IllegalArgumentException("not an email:"+userId);
		}
		return userId.split("@", 2)[1];
	}

	/**
	 * Converts from email format to SIP URI format with transport param
	 * @param factory the SIP factory
	 * @param emailAddr the user email
	 * @param connection the connection
	 * @return the SIP URI
	 */
	public static SipURI createURIFromEmail(SipFactory factory, String emailAddr, RTCServer connection) {
		final SipURI result = createURIFromEmail(factory, emailAddr);
		setUriTransportAsConnection(connection, result);
		return result;
	}

	/**
	 * Converts from email format to SIP URI format
	 * @param factory the SIP factory
	 * @param emailAddr the user email
	 * @return the SIP URI
	 */
	public static SipURI createURIFromEmail(SipFactory factory, String emailAddr) {
		// No '@' check is made here, so an address without '@' throws
		// ArrayIndexOutOfBoundsException on split[1].
		final String[] split = emailAddr.split("@", 2);
		return factory.createSipURI(split[0], split[1]);
	}

	/**
	 * sets given URI transport param according to the given connection
	 * @param connection
	 * @param uri
	 */
	private static void setUriTransportAsConnection(RTCServer connection,
			SipURI uri) {
		// Only transports 0, 1 and 2 are accepted; anything else throws IllegalArgumentException
		// from the translation before the URI is changed.
		int transport = connection.getTransport();
		uri.setTransportParam(translateTransportToLowerCaseString(transport));
		// 1 is TLS
		if (transport == 1) {
			uri.setSecure(true);
		}
	}

	/**
	 * Unlike the RTCServer variant, this sets only the transport parameter and never marks the URI
	 * secure for TLS.
	 */
	public static void setUriTransportAsConnection(Connection connection,
			SipURI uri) {
		int transport = connection.getTransport();
		uri.setTransportParam(translateTransportToLowerCaseString(transport));
	}

	/**
	 * translates the connection transport to a String as received in the SIP request
	 * @param connectionTransport
	 * @return the String
	 */
	public static String translateTransportToUpperCaseString(int connectionTransport) {
		// Codes 0, 1 and 2 stand for TCP, TLS and UDP here and in the lower case variant; the two
		// switches must stay in step.
		String result = null;
		switch (connectionTransport) {
		case 0:
			result = "TCP";
			break;
		case 1:
			result = "TLS";
			break;
		case 2:
			result = "UDP";
			break;
		default:
			final String msg = "The transport is not in the allowed range: " + connectionTransport;
			throw new IllegalArgumentException(msg);
		}

		return result;
	}

	/**
	 * Translates the connection transport to a lower case String as received in the SIP request - like transport=tcp
	 * @param connectionTransport
	 * @return the String
	 */
	public static String translateTransportToLowerCaseString(int connectionTransport) {
		String result = null;
		switch (connectionTransport) {
		case 0:
			result = "tcp";
			break;
		case 1:
			result = "tls";
			break;
		case 2:
			result = "udp";
			break;
		default:
			final String msg = "The transport is not in the allowed range: " + connectionTransport;
			throw new IllegalArgumentException(msg);
		}

		return result;
	}

	/**
	 * Checks whether a mix of TLS and TCP is used (both TLS port and TCP port are set to the same port number).<br/>
	 * This is not legal to mix them in same port number (and if so, undefined behavior).<br/>
	 * Hence such mix should be banned.
	 * @param sipRequest
	 * @param community
	 */
	private static boolean detectTransportMatch(SipServletRequest sipRequest, Community community) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "detectTransportMatch");
		}
		// A request with no transport is treated as a match and let through.
		boolean notMatch = false;
		String requestTransport = sipRequest.getTransport();

		if (s_logger.isLoggable(Level.FINEST)) {
			final StringBuilder msg = new StringBuilder(200);
			msg.append("The community transport is:");
			if (community == null) {
				msg.append("null");
			} else {
				msg.append(community.getConnection().getTransport());
			}
			msg.append(", The request transport is: ").append(requestTransport);
			msg.append(" Reminder: ").append(1).append(" means TLS. ").append(0).append(" means TCP");
			s_logger.logp(Level.FINEST, s_className, "detectTransportMatch",msg.toString());
		}
		if (requestTransport != null) {
			// A TLS community accepts only TLS requests, and any other community rejects TLS while
			// accepting TCP or UDP. The community must not be null here, although the logging
			// above allows it.
			if (community.getConnection().getTransport() == 1) {
				notMatch = !requestTransport.equalsIgnoreCase("TLS");
			} else {
				notMatch = requestTransport.equalsIgnoreCase("TLS");
			}
		}
		
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "setExpirationTimeByCommunityName", !notMatch);
		}
		return !notMatch;
	}

	/**
	 * Checks whether the requested transport is the expected one<br/>
	 * such that currently it is banned to mix TLS and TCP on same port<br/>
	 * Hence the result of this check is for banning/allowing current request. 
	 * @param sipRequest
	 * @param community
	 * @return true if match and request can be performed
	 */
	public static boolean handleTransportMismatch(SipServletRequest sipRequest, Community community) {
		boolean transportMatch = detectTransportMatch(sipRequest, community);
		if (!transportMatch) {
			// TCP/TLS mix is banned
			if (s_logger.isLoggable(Level.WARNING)) {
				s_logger.logp(Level.WARNING, s_className, "handleTransportMismatch", "Transport not match - sending fail response. (mix of TLS and TCP ports)");
			}
			// The rejection is sent as 404 with a Reason header; the caller gets false and must
			// not go on handling the request.
			SipServletResponse response = sipRequest.createResponse(404);
			response.addHeader("Reason", "RTC GW: the transport type doesn't match the SIP ports");
			sendMessage(response);
		}
		return transportMatch;
	}

	/**
	 * creates NOTIFY SIP message
	 * 
	 * @param sipSession The SIP session
	 * @param presenceBody The SIP message body
	 * @param isSubscriptionActive Whether the subscription is active
	 * @return SIP request
	 */
	public static SipServletRequest createSIPNotifyRequest(SipSession sipSession, String presenceBody, boolean isSubscriptionActive) throws UnsupportedEncodingException, IllegalStateException {
		if (sipSession == null) {
			return null;
		}

		// A null result means the session no longer allows new requests, and then null is returned
		// without a body or headers.
		SipServletRequest notifyRequest = SIPCommonUtils.createRequest(sipSession, "NOTIFY");

		if (notifyRequest != null) {
			if (presenceBody != null) {
				notifyRequest.setContent(presenceBody, "application/pidf+xml");
			}

			if (isSubscriptionActive) {
				final Long expirationTimeVal = (Long) sipSession.getApplicationSession()
						.getAttribute("EXPIRATION_TIME");
				String subscriptionState = "active";
				if (expirationTimeVal != null) {
					// The remaining lifetime is given in whole seconds from the stored absolute
					// time in milliseconds; e.g. 90,500 ms left gives expires=90, and a past
					// expiry gives a negative value.
					final long untilMillis = (expirationTimeVal.longValue() - System.currentTimeMillis()) / 1000L;
					subscriptionState += ";expires=" + untilMillis; 
				}
				notifyRequest.setHeader("Subscription-State", subscriptionState);
			} else {
				notifyRequest.setHeader("Subscription-State", "terminated;expires=0;reason=timeout");			
			}

			addPresenceEventHeader(notifyRequest);
		}
		
		return notifyRequest;
	}

	/**
	 * Determines if the To field has a tag or not; and thus indicates if there is an existing established
	 * or a new dialog<ul>
	 * <li> Early dialog -> 100 response has a To without tag
	 * <li> Established session -> other than 100 response has a To with tag
	 * 
	 * @param response
	 * @return true if the To field has tag parameter
	 */
	public static boolean toTagIsPresent(SipServletResponse response) {
		final String tag = response.getTo().getParameter("tag");
		// An empty tag counts as absent, so only a non-empty tag marks an established dialog.
		return (tag != null && !tag.equals(""));
	}

	/**
	 * sets the request URI according to the use route argument and the connection type argument
	 * @param sipURI The SIP URI
	 * @param usePublicRoute Indicates whether public route is used
	 * @param connectionType The connection type
	 * @param sipRequest The SIP request
	 */
	public static void setConnectionReqAttributes(SipURI sipURI, boolean usePublicRoute, ConnectionType connectionType, SipServletRequest sipRequest) {
		// A public route both pushes the URI as a Route and uses it as the request URI; without
		// it, only direct connections rewrite the request URI and others leave the request
		// unchanged.
		if (usePublicRoute) {
			sipRequest.pushRoute(sipURI);
			sipRequest.setRequestURI(sipURI);
		} else if (connectionType.equals(ConnectionType.DIRECT_CONNECTION)) {
			sipRequest.setRequestURI(sipURI);
		} 
	}

	/**
	 * handle the clearing house situation regarding routing route or pushing it
	 * @param request The SIP request
	 * @param uri The SIP URI
	 * @param pastClearingHouse Indicator whether request was already through the clearing house
	 */
	public static void handleClearingHouse(SipServletRequest request, SipURI uri, boolean pastClearingHouse) {
		if (pastClearingHouse) {
			request.pushRoute(uri);
		} 
	}

	/**
	 * checks if the transport is secured
	 * @param transport transport from the connection
	 */
	public static boolean isSecured(int transport) {
		return (transport == 1);
	}

	/** name of community associated with this app session */
	public static String getCommunityNameFromSession(SipApplicationSession sipAppSession) {
		return (String) sipAppSession.getAttribute("COMMUNITY_NAME");
	}

	/** name of community associated with this app session */
	public static void setCommunityNameInSession(SipApplicationSession sipAppSession, String communityName) {
		sipAppSession.setAttribute("COMMUNITY_NAME", communityName);
	}


	public static Community getCommunityFromSession(SipApplicationSession sipAppSession) {
		final String communityName = (String) sipAppSession.getAttribute("COMMUNITY_NAME");
		// The lookup uses whatever name is stored, including null when the session has no
		// community name.
		final Community community = ConfigurationManager.getInstance().getCommunity(communityName);

		return community;
	}

	/**
	 * Adds presence event header for a NOTIFY
	 * @param ntfyReq the NOTIFY request
	 */
	public static void addPresenceEventHeader(SipServletRequest ntfyReq) {
		// add "event" header if there aren't such
		if (ntfyReq.getHeader("Event") == null) {
			ntfyReq.addHeader("Event", "presence");
		}
	}

	/**
	 * logs error and add the error code & message to the error collection.
	 * @param errorCode the error code
	 * @param errMsg the error message
	 * @param srcClass the source class name
	 * @param srcMethod the source method name
	 * @param logLevel the log level
	 * @param e the exception
	 */
	public static void logAndRemark(final String errorCode, String errMsg, String srcClass, String srcMethod, Level logLevel, Exception e) {
		if (s_logger.isLoggable(logLevel)) {
			if (e != null) {
				s_logger.logp(logLevel, srcClass, srcMethod, errMsg, e);
			} else {
				s_logger.logp(logLevel, srcClass, srcMethod, errMsg);
			}
		}
		// The error is always recorded with the core manager, even when the log level filters out
		// the log entry.
		CoreManager.getInstance().addErrorMessage(errorCode, errMsg, true);
	}

	/**
	 * adds SIP request to archive - as map of key (String) to attribute (SipServletRequest)
	 * it is assumed that for same key only one request is needed.
	 * 
	 * @param sipSession The SIP session
	 * @param key The key
	 * @param sipRequest The SIP request to add to archive
	 */
	public static void addRequestToArchive(GatewaySession sipSession, String key, SipServletRequest sipRequest) {
		Map requestsMap = (Map) sipSession.getAttribute(REQUESTS_MAP_TOKEN);
		// The map is created lazily on first use; a second request under the same key replaces the
		// first.
		if (requestsMap == null) {
			requestsMap = new Hashtable();
			sipSession.setAttribute(REQUESTS_MAP_TOKEN, requestsMap);
		}
		requestsMap.put(key, sipRequest);
	}

	/**
	 * Removes SIP request from archive.
	 * @param sipSession The SIP session
	 * @param key The SIP request key
	 * @return SIP request from to the archive
	 */
	public static SipServletRequest removeRequestFromArchive(GatewaySession sipSession, String key) {
		if (sipSession == null) {
			return null;
		}
		
		Map requestsMap = (Map) sipSession.getAttribute(REQUESTS_MAP_TOKEN);
		if (requestsMap == null) {
			return null;
		}
		SipServletRequest sipRequest = (SipServletRequest) requestsMap.remove(key);
		// The empty map is removed so the session does not keep an empty attribute; the next add
		// creates a new one.
		if (requestsMap.isEmpty()) {
			// drop the empty map from the session
			sipSession.removeAttribute(REQUESTS_MAP_TOKEN);
		}

		return sipRequest;
	}

	/**
	 * removes the requests map from the session
	 * @param sipSession The SIP session
	 */
	public static void removeRequestsMap(GatewaySession sipSession) {
		sipSession.removeAttribute(REQUESTS_MAP_TOKEN);
	}

	/**
	 * Sends SIP message and catches the exceptions if any
	 * @param SIPMessage The SIP message
	 * @return true if successful, false if not
	 */
	public static boolean sendMessage(SipServletMessage SIPMessage) {
		try {
			// Send failures never propagate: an I/O error is logged as severe and a state error,
			// such as an invalidated session, only at fine level; both return false.
			SIPMessage.send();
			return true;
		} catch (IOException e) {
			if (s_logger.isLoggable(Level.SEVERE))
				s_logger.logp(Level.SEVERE, "SIPCommonUtils", "sendMessage", "",e);
		} catch (IllegalStateException e) {
			if (s_logger.isLoggable(Level.FINER))
				s_logger.logp(Level.FINER,"SIPCommonUtils","sendMessage: (IllegalStateException) " + SIPMessage.getMethod(), e.getLocalizedMessage());
		}
		return false;
	}

	public static EventImpl getEvent(SipServletRequest sipRequest) {
		if (sipRequest == null)
			return null;

		return (EventImpl) sipRequest.getAttribute("EVENT_TO_KEEP");		
	}

	public static void setEvent(SipServletRequest sipRequest, EventImpl event) {
		if (sipRequest != null)
			sipRequest.setAttribute("EVENT_TO_KEEP", event);		
	}

	/** prints out all attributes in SIP session */
	public static void printAllSIPSessionAttributes(SipSession sipSession) {
		if (s_logger.isLoggable(Level.FINEST) && sipSession != null) {
			Enumeration enumAttribs = sipSession.getAttributeNames();

			StringBuilder strBld = new StringBuilder(200);
			strBld.append("SIP Session Attributes:\n");
			while (enumAttribs.hasMoreElements()) {
				String attribName = (String) enumAttribs.nextElement();
				strBld.append(attribName).append('=').append(sipSession.getAttribute(attribName));
			}
			s_logger.log(Level.FINEST,strBld.toString());
		}
	}

	/** prints out whole content of application session */
	public static void printAllAttributes(SipApplicationSession  sipAppSession) {
		if (s_logger.isLoggable(Level.FINEST) && sipAppSession != null) {
			Iterator iterAttribs = sipAppSession.getAttributeNames();

			StringBuilder strBld = new StringBuilder(200);
			strBld.append("AppSession Attributes:\n");
			while (iterAttribs.hasNext()) {
				String attribName = (String) iterAttribs.next();
				strBld.append(attribName).append('=').append(sipAppSession.getAttribute(attribName));
			}
			s_logger.log(Level.FINEST,strBld.toString());
		}
	}

	/** 
	 * deletes the SIPSession with corresponding sessionId from the given list<br>
	 * if there is no active session with the given id then return w/o any visible effect  
	 */
	public static void sendEndSessionForList(List sessionsToDelete, SessionManager sessionManager, CoreManager coreManager, SessionService core) {
		for (Iterator i = sessionsToDelete.iterator(); i.hasNext();) {
			String sessionId = (String) i.next();

			GatewaySession gatewaySession = sessionManager.getSession(sessionId);
			// Ids without a live session are skipped silently.
			if (gatewaySession == null) {
				continue;
			}
			// 7 is the end session event code
			SessionEventImpl event = new SessionEventImpl(core, 7, sessionId, GwUtil.getInstance().getUniqueID(), gatewaySession.getOriginatorUserDetails(), gatewaySession.getDestinationUserDetails());

			// end SIP session for given session id
			sessionManager.endSession(sessionId);
			// passing event to CORE
			coreManager.endSession(event);
		}
	}

	/**
	 * Retrieves SIP request originator domain
	 * @param sipRequest The SIP request
	 * @return SIP request originator domain
	 */
	public static String retrieveDomainFromRequest(SipServletRequest sipRequest) {
		// From header URI
		SipURI sipUri = (SipURI) sipRequest.getFrom().getURI();
		
		// the host part of the From URI
		return sipUri.getHost();
	}
	
	/**
	 * handles Contact header expiration time
	 * @param contactHeaderVal
	 * @return time in minutes as "short" integer as the CONTACT is failed if it is 0 or negative
	 * or -1 if no or false "expires" parameter 
	 */
	public static int handleExpirationTimeChange(String contactHeaderVal) {
		final String token = "expires";
		final int indexOf = contactHeaderVal.indexOf(token);
		if (indexOf == -1) {
			return -1;
		}

		
		// started after the token
		int startIndex = contactHeaderVal.indexOf('=', indexOf);
		if (startIndex == -1) {
			return -1;
		}
		startIndex++;
		String expirationStr = contactHeaderVal.substring(startIndex).trim();
		int currIndex = 0;
		int totalLn = expirationStr.length();
		if (totalLn == 0) {
			return -1;
		}
		char currChar = expirationStr.charAt(currIndex++);
		boolean finishedString = (currIndex >= totalLn);
		// no need to check floats and comas
		while (currChar >= '0' && currChar <= '9' && !finishedString) {
			currChar = expirationStr.charAt(currIndex++);
			finishedString = (currIndex >= totalLn);
		}

		final String justDigit = 
				(finishedString && currChar >= '0' && currChar <= '9') ?
						expirationStr.substring(0, currIndex) : 
							expirationStr.substring(0, currIndex - 1);
						// Only the leading digits after "expires=" are parsed; e.g.
						// "expires=3600;q=1" gives 3600. A non-digit first character, such as
						// "expires=abc", leaves an empty string and parseInt throws
						// NumberFormatException; a value too large for an int throws as well.
						final int expirationSec = Integer.parseInt(justDigit);

						// reduce one minute
						final int minutes = expirationSec / 60;
						// One minute is taken off the whole minutes as a margin; 3600 s gives 59,
						// and anything under 120 s gives 0 or -1, which the contract reads as a
						// failed contact.
						return minutes - 1;
	}

	/**
	 * Creating a sip servlet request<br>
	 * this method assures it is created only if the session is in state that allows request to dispatched in SIP
	 * @param sipSession the SIP session 
	 * @param method the SIP method   
	 * @return SipServletRequest
	 */
	public static SipServletRequest createRequest(SipSession sipSession, String method) {
		SipServletRequest result = null;
		try {
			// An invalidated session makes this throw; the exception is logged and null is
			// returned, so callers must check for null.
			result = sipSession.createRequest(method);
		} catch (IllegalStateException e) {
			if (s_logger.isLoggable(Level.WARNING))
				s_logger.logp(Level.WARNING,s_className,"createRequest","{0} request wasn't generated, since the session has been invalidated", new String[]{method} );
		}
		return result;
	}

	/**
	 * Checks whether the given application session is marked as a signaling application session
	 * @param appSession the SIP application session
	 * @return true if the marker attribute is set
	 */
	public static boolean isKeepalive( SipApplicationSession appSession){

		boolean ret = false;
		try {
			// Only the presence of the attribute counts, not its value; any failure while reading
			// it gives false.
			Object attributeExists =  appSession.getAttribute("isSignalApplication");

			if (attributeExists != null){
				ret = true;
			}
		}catch(IllegalStateException e){
			//if app session is invalidated
			ret = false;
		}catch(Throwable t){
			// any other failure is treated as not a keepalive session
		}

		return ret;
	}
}
