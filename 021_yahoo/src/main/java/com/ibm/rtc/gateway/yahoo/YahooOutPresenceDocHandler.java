/*
 * Parses an outgoing presence document and turns the extended status elements it finds into calls
 * on the given PresenceDocumentServices, attaching a fixed text message to each status. As
 * elements arrive, handlingStartElement reports each accepted status and remembers its message. At
 * the end, handlingEndDocument adds that message as the status description once, unless a
 * description was already set during parsing. The flags _isStatusUpdated, _isDescriptionSet and
 * _isAfterActivitiesElement come from the base handler and are shared with it.
 */
package com.ibm.rtc.gateway.yahoo;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.parsers.BasicRTCHandler;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public class YahooOutPresenceDocHandler extends BasicRTCHandler {

	private static final String s_className = YahooOutPresenceDocHandler.class
			.getName();
	protected static final Logger s_logger = 
		Logger.getLogger(s_className,
			LoggerMultiLangUtil.getRsrcBundleName(YahooOutPresenceDocHandler.class));
	/**
	 * The table is static, so all instances share it, and each constructor call puts the same six
	 * pairs again without changing its content. The keys 1, 2, 4, 5, 6 and 7 match exactly the
	 * statuses accepted in handlingStartElement, so lookups there never return null.
	 */
	private static Hashtable<Integer, String> _tableOfMessagesByStatus = new Hashtable<Integer, String>();
	/**
	 * Holds the message for the latest accepted status. It stays empty when no accepted status
	 * element appears, and a later status element overwrites an earlier one.
	 */
	String _messageByStatus = "";

	public YahooOutPresenceDocHandler(
			PresenceDocumentServices presenceDocServices) {
		super(presenceDocServices);
		_tableOfMessagesByStatus.put(1, "I am Away");
		_tableOfMessagesByStatus.put(7,
				"Not at My Desk");
		_tableOfMessagesByStatus.put(6,
				"On the Phone");
		_tableOfMessagesByStatus.put(5,
				"Be Right Back");
		_tableOfMessagesByStatus.put(4,
				"Stepped Out");
		_tableOfMessagesByStatus.put(
				2, "Busy");

	}

	/**
	 * Passes the supported extended statuses (1, 4, 5, 6, 7) on together with
	 * their message. Status 2 is passed on as status 1 with the 'Busy'
	 * message; any other status is only logged.
	 */
	protected void handlingStartElement(int nameSpace, int localName,
			String name, Attributes atts) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object params[] = { nameSpace, localName, name, atts };
			s_logger.entering(s_className, "handlingStartElement", params);
		}
		// activities element in the RPID namespace
		if ((localName == 15)
				&& (nameSpace == 8)) {
			_isAfterActivitiesElement = true;
		}
		// Only elements in a namespace that the base handler allows are treated as statuses. Each
		// accepted status is reported at once, so a document with several status elements adds
		// several extended statuses but keeps only the last message.
		if (isAllowedToSetExtendedStatus(nameSpace)) {
			if ((localName == 1)
					|| (localName == 7)
					|| (localName == 6)
					|| (localName == 5)
					|| (localName == 4)) {
				_presenceDocServices.addExtendedStatus(localName);
				_messageByStatus = _tableOfMessagesByStatus.get(localName);
				_isStatusUpdated = true;
			} else if (localName == 2) {
				// Busy
				_presenceDocServices.addExtendedStatus(1);
				// The lookup uses localName 2, not the reported 1, which is how the 'Busy' text is
				// kept.
				_messageByStatus = _tableOfMessagesByStatus.get(localName);
				_isStatusUpdated = true;
			} else {
				if (s_logger.isLoggable(Level.FINEST)) {
					s_logger.logp(Level.FINEST, s_className,
							"handlingStartElement",
							"status {0} in namespace {1} is not supported", 
							new Object[] { localName, nameSpace });
				}
			}
		}
	}

	@Override
	protected void handlingEndDocument() {
		// Runs at the end of parsing. When no status was accepted, the empty message is still
		// passed on, and setting _isDescriptionSet stops it from being added twice.
		if (!_isDescriptionSet && (_messageByStatus != null)) {
			_presenceDocServices.addExtendedStatusDescription(_messageByStatus);
			_isDescriptionSet = true;
		}
	}

}
