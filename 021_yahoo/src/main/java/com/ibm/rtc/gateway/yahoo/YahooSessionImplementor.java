/*
 * Adjusts native SIP page-mode messaging for the Yahoo community through protected hooks of
 * NativeSipPageModeImplementor. It recognises typing notifications by their content type and
 * replaces empty message text with a single space. It also stamps each new session with the owning
 * connector's community name.
 */
package com.ibm.rtc.gateway.yahoo;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.nativesip.NativeSipPageModeImplementor;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletRequest;

/**
 * 
 * Communicate with the Yahoo servers over SIP, dealing with Establish and
 * Terminate Session requests
 * 
 */
public class YahooSessionImplementor extends NativeSipPageModeImplementor {
	private static final String s_className = YahooSessionImplementor.class
			.getName();
	private final static Logger s_logger = 
			Logger.getLogger(s_className,
				LoggerMultiLangUtil.getRsrcBundleName(YahooSessionImplementor.class));

	/**
	 * Compares the content type exactly and case-sensitively, so a null type, or one carrying
	 * parameters such as a charset suffix, is not treated as typing.
	 */
	protected boolean isTypingMessage(SipServletRequest sipMessage) {

		String typeContent = sipMessage.getContentType();
		if (typeContent != null
				&& typeContent.equals("application/im-iscomposing+xml")) {
			return true;
		}
		return false;
	}

	/**
	 * Only the exact empty string is replaced; whitespace-only text passes through unchanged.
	 */
	protected String convertMessage(String message) {

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "startSession message = " + message);
		}
		// an empty message is sent as a single space
		if (message.equals("")) {
			return " ";
		}
		return message;
	}

	protected void sipStartSessionExtention(SipServletRequest request,
			SessionEventImpl sessionEvent) {
		// The community name is read from the owner connector at call time, not from a stored
		// field.
		sessionEvent.setOriginatorCommunityName(getOwnerConnector()
				.getCommunityName());
	}

}
