package com.ibm.rtc.gateway.parsers.rpid;

import com.ibm.rtc.gateway.parsers.BasicRTCHandler;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import org.xml.sax.Attributes;

/**
 * Reads the gateway's own presence documents (PIDF with RPID activities): the first RPID activity
 * becomes the extended status, the first note the description and the icon the icon; an open
 * document with no activity has status 0 (available).
 */
public class RpidRTCHandler extends BasicRTCHandler {

	public RpidRTCHandler(PresenceDocumentServices presenceDocServices) {
		super(presenceDocServices);
	}

	protected void handlingStartElement(int nameSpace, int localName, String name, Attributes atts) {
		// The activities element opens the way for statuses. Only the first activity element after
		// it is passed on.
		if (localName == 15 && nameSpace == RPID_NAMESPACE) {
			_isAfterActivitiesElement = true;
		} else if (localName >= 1 && localName <= 7 && isAllowedToSetExtendedStatus(nameSpace)) {
			_presenceDocServices.addExtendedStatus(localName);
			_isStatusUpdated = true;
		}
	}

	protected void handlingCharacters(String s) {
		// Only the first note or description is passed on. Every icon is passed on, so the last
		// one wins.
		if (_lastElement == 18 && !_isDescriptionSet) {
			_presenceDocServices.addExtendedStatusDescription(s);
			_isDescriptionSet = true;
		} else if (_lastElement == 21) {
			_presenceDocServices.setIcon(s);
		}
	}

	protected void handlingEndDocument() {
		// A closed document, or one with no basic status, that has no activity gets no extended
		// status.
		if (!_isStatusUpdated && "open".equalsIgnoreCase(getBasicStatus())) {
			_presenceDocServices.addExtendedStatus(0);
			_isStatusUpdated = true;
		}
	}
}
