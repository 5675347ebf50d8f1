package com.ibm.rtc.gateway.yahoo;

import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.nativesip.NativeSipPresenceImplementor;
import com.ibm.rtc.gateway.parsers.GeneralConvertor;
import com.ibm.rtc.gateway.parsers.rpid.RpidPresenceDocument;
import com.ibm.rtc.gateway.parsers.rpid.RpidRTCHandler;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletRequest;

/**
 * The presence implementor for Yahoo. Overrides some of the native SIP
 * behavior to adjust the presence documents.
 * 
 */
public class YahooPresenceImplementor extends NativeSipPresenceImplementor {
	private static final String s_className = YahooPresenceImplementor.class
			.getName();
	private static final Logger s_logger = Logger
			.getLogger(s_className);

	public YahooPresenceImplementor() {
		super();
	}

	/**
	 * Overriding the notify when it is called by the core connector.
	 * 
	 * @param event
	 *            the presence event, can be null
	 * @param sipServletRequest
	 *            the notify message that should be adjusted
	 * @return true if the content was set
	 */
	protected boolean coreNotifyExtension(PresenceEventImpl event,
			SipServletRequest sipServletRequest) {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "coreNotifyExtension",
					"implemented");
		}
		// A null event yields empty content, which is set on the request unconverted.
		String userStatus = "";
		if (event != null) {
			userStatus = (String) event.getUserStatus();
		}
		// Converts the gateway presence into the Yahoo form of the document and sets it as the
		// NOTIFY body.
		return updateNotifyRequestContent(userStatus, sipServletRequest);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rtc.gateway.nativesip.NativeSipPresenceImplementor#coreOnFetchNotifyExtension
	 * (com.ibm.rtc.gateway.events.PresenceEventImpl,
	 * javax.servlet.sip.SipServletRequest)
	 */
	protected boolean coreOnFetchNotifyExtension(PresenceEventImpl event,
			SipServletRequest serRequest) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "coreOnFetchNotifyExtension", event);
		}
		// the event can be null
		String userStatus = "";
		if (event != null) {
			userStatus = (String) event.getUserStatus();
		}
		return updateNotifyRequestContent(userStatus, serRequest);
	}

	// *************** Private Methods - additional functionality**************
	/**
	 * 
	 * @param content
	 *            contain the content message
	 * @param serRequest
	 *            the notify request
	 * @return true if succeed
	 */
	private boolean updateNotifyRequestContent(String content,
			SipServletRequest serRequest) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "updateNotifyRequestContent", content);
		}
		// Parses the RPID content into a YahooPresenceDocument, which rebuilds it as the outgoing
		// document.
		String output = content;
		// an empty content is set as is, without converting it
		if (!output.equals("")) {
			YahooPresenceDocument yahooPresDoc = new YahooPresenceDocument();
			RpidRTCHandler rpidHandler = new RpidRTCHandler(yahooPresDoc);
			Object xmlContent = GeneralConvertor.getInstance().parse(content,
					rpidHandler);
			// A null parse result means the document could not be converted; the request content
			// is left untouched.
			if (xmlContent == null) {
				logCorruptedPresenceDocMessage();
				return false;
			}
			output = (String) xmlContent;
		}
		try {
			// The content type is always PIDF, even for empty content.
			serRequest.setContent(output, "application/pidf+xml");

		} catch (UnsupportedEncodingException e) {

			if (s_logger.isLoggable(Level.SEVERE)) {
				s_logger.logp(Level.SEVERE, s_className,
						"updateNotifyRequestContent", e.getLocalizedMessage());
			}
			return false;
		}
		return true;
	}

	/**
	 * Logs that for some reason the presence document was not changed
	 * properly
	 */
	private void logCorruptedPresenceDocMessage() {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.exiting(s_className, "updateNotifyRequestContent",
					"The status was not changed, might be corrupted presence document");
		}

	}

	/**
	 * Converting the presence document of the sip request and setting the
	 * result as the user status of the event.
	 * 
	 * @param response
	 *            The request holding the presence
	 * @param presenceEvent
	 *            The presenceEvent to change
	 * @return True if presence was updated successfully
	 */
	protected boolean sipNotifyExtension(SipServletRequest response,
			PresenceEventImpl presenceEvent) {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.entering(s_className, "sipNotifyExtension", presenceEvent);
		}
		// The incoming presence is parsed with the Yahoo handler, which maps Yahoo statuses onto
		// the gateway's extended statuses and messages.
		String presenceContent = (String) presenceEvent.getUserStatus();
		RpidPresenceDocument sipPresDoc = new RpidPresenceDocument();
		YahooOutPresenceDocHandler yahooOutHandler = new YahooOutPresenceDocHandler(
				sipPresDoc);
		Object xmlContent = GeneralConvertor.getInstance().parse(
				presenceContent, yahooOutHandler);
		// On failure the event keeps its original user status.
		if (xmlContent == null) {
			if (s_logger.isLoggable(Level.FINER)) {
				s_logger.exiting(s_className, "sipNotifyExtension",
						"The status was not changed, might be corrupted presence document");
			}
			return false;
		}
		presenceEvent.setUserStatus((String) xmlContent);
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "sipNotifyExtension", "Changed status to "
					+ (String) xmlContent);
		}
		return true;
	}

	protected boolean sipSubscribeExtension(SipServletRequest request,
			EventImpl event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "sipSubscribeExtension ");
		}
		// Marks the subscribe event as coming from this connector's community.
		event.setOriginatorCommunityName(_communityName);
		return true;
	}

}
