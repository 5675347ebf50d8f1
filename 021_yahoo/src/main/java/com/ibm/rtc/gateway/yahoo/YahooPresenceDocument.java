/*
 * Builds a PIDF presence XML string in four buffers: the opening presence element, one tuple with
 * its basic status, a person element holding RPID activities, and the note text. The expected
 * order is setEntityId, then addTuple, then any addExtendedStatus and addExtendedStatusDescription
 * calls, and finally getPDoc, which joins the buffers; reset clears them for reuse. Extended
 * statuses 1 and 3 add an activity element and a default note. Status 2 instead rewrites the
 * tuple's basic status to closed. A non-empty description replaces the default note.
 */
package com.ibm.rtc.gateway.yahoo;

import com.ibm.rtc.gateway.parsers.DefaultEntity2WayParse;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import java.util.logging.Level;
import java.util.logging.Logger;

public class YahooPresenceDocument implements PresenceDocumentServices {
	private static String s_className = YahooPresenceDocument.class.getName();
	private static final Logger s_logger = Logger
			.getLogger(s_className);
	/**
	 * Holds the single tuple. addTuple appends to it and addExtendedStatus(2) replaces it.
	 */
	private StringBuffer _tupleBuffer = new StringBuffer();
	/**
	 * Receives the opening presence element first, and in getPDoc the tuple, the person part and
	 * the closing tag.
	 */
	private StringBuffer _globalBuffer = new StringBuffer();
	/**
	 * addTuple opens this with the person and activities start tags, activity elements follow, and
	 * getPDoc closes it.
	 */
	private StringBuffer _statusBuffer = new StringBuffer();
	private StringBuffer _statusInfo = new StringBuffer();
	/**
	 * Kept so that addExtendedStatus(2) can rebuild the tuple with the same id. reset does not
	 * clear it.
	 */
	private String _tupleId = null;
	private boolean _isStatusDescriptionSet = false;
	/**
	 * Text of the default note that getPDoc writes. It stays empty unless status 1 or 3 was added,
	 * which gives an empty note element.
	 */
	private String _defaultStatusDecription = "";

	/**
	 * Ends inside the entity attribute, so setEntityId must append the entity value and then the
	 * closing quote and bracket.
	 */
	private static final String INIT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" "
			+ "xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" "
			+ "xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" "
			+ "xmlns:lt=\"urn:ietf:params:xml:ns:location-type\" " + "entity=\"";

	private static final String STATUS_START = "<rpid:activities>";

	private static final String STATUS_END = "</rpid:activities>";

	public String getStatusStr() {
		return _statusBuffer.toString();
	}

	public String getStatusInfoStr() {
		return _statusInfo.toString();
	}

	public String getTuppleStr() {
		return _tupleBuffer.toString();
	}

	public void setEntityId(String entityId) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] parms = { entityId };
			s_logger.entering(s_className, "setEntityId", parms);
		}
		// Each call appends another opening element, so exactly one call per document keeps the
		// XML well formed.
		_globalBuffer.append(INIT);
		_globalBuffer.append(DefaultEntity2WayParse.toXML(entityId));
		_globalBuffer.append("\">");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#addTuple(java
	 * .lang.String, java.lang.String)
	 */
	public void addTuple(String tupleId, String basicStatus) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] parms = { tupleId, basicStatus };
			s_logger.entering(s_className, "addTuple", parms);
		}

		_tupleId = tupleId;
		_tupleBuffer.append("<tuple id=\"");
		// The tuple id is appended as given, while the basic status goes through
		// DefaultEntity2WayParse.toXML.
		_tupleBuffer.append(tupleId);
		_tupleBuffer.append("\">");
		_tupleBuffer.append("<status><basic>");
		_tupleBuffer.append(DefaultEntity2WayParse.toXML(basicStatus));
		_tupleBuffer.append("</basic>");
		_tupleBuffer.append("</status>");
		_tupleBuffer.append("</tuple>");
		// The person element, whose id is always p1, is opened here and left open until getPDoc,
		// so later activity elements land inside it.
		_statusBuffer.append("<dm:person id=\"p1\">");
		_statusBuffer.append(STATUS_START);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#
	 * addExtendedStatus(int)
	 */
	public void addExtendedStatus(int type) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] parms = { type };
			s_logger.entering(s_className, "addExtendedStatus", parms);
		}
		if (type == 1) {
			_statusBuffer.append(getStatus(type));
			// Clearing the note drops any description set earlier, but _isStatusDescriptionSet
			// stays true. For example, addExtendedStatusDescription("x") followed by
			// addExtendedStatus(1) yields activities with no note at all.
			_statusInfo = new StringBuffer();
			_defaultStatusDecription = "Stepped Out";
		} else if (type == 3) {
			_statusBuffer.append(getStatus(type));
			_statusInfo = new StringBuffer();
			_defaultStatusDecription = "In a Meeting";
		} else if (type == 2) { // the tuple is rebuilt with the basic status 'closed'
			// Only the tuple changes here; no activity or default note is added. Types other than
			// 1, 2 and 3 are ignored.
			_tupleBuffer = new StringBuffer();
			_tupleBuffer.append("<tuple id=\"");
			_tupleBuffer.append(_tupleId);
			_tupleBuffer.append("\">");
			_tupleBuffer.append("<status><basic>");
			_tupleBuffer.append("closed");
			_tupleBuffer.append("</basic>");
			_tupleBuffer.append("</status>");
			_tupleBuffer.append("</tuple>");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#addExtendedStatusDescription
	 * (java.lang.String)
	 */
	public void addExtendedStatusDescription(String description) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] parms = { description };
			s_logger.entering(s_className, "addExtendedStatusDescription", parms);
		}
		// An empty description is ignored, so the default note from addExtendedStatus, or an empty
		// note, still appears.
		if (description.length() != 0) {
			_isStatusDescriptionSet = true;
			_statusInfo = new StringBuffer();

			_statusInfo.append("<rpid:note>");
			_statusInfo.append(DefaultEntity2WayParse.toXML(description));
			_statusInfo.append("</rpid:note>");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#
	 * getPDoc()
	 */
	public Object getPDoc() {
		// Trace: setEntityId("u"), addTuple("t1", "open") and addExtendedStatus(1) end with the
		// tuple t1, then <dm:person id="p1"><rpid:activities><rpid:away/><rpid:note>Stepped
		// Out</rpid:note></rpid:activities></dm:person></presence>. Each call appends the closing
		// tags and buffers again, so calling getPDoc twice without reset duplicates content.
		if (!_isStatusDescriptionSet) {
			_statusInfo.append("<rpid:note>");
			_statusInfo.append(this._defaultStatusDecription);
			_statusInfo.append("</rpid:note>");
		}
		_statusBuffer.append(_statusInfo);
		_statusBuffer.append(STATUS_END);
		_statusBuffer.append("</dm:person>");
		_globalBuffer.append(_tupleBuffer);
		_globalBuffer.append(_statusBuffer);
		_globalBuffer.append("</presence>");

		String pdoc = _globalBuffer.toString();
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "getPDoc",
					"The final presence document is " + pdoc);
		}

		return pdoc;
	}

	/**
	 * Maps an extended status type to its presence document fragment.
	 */
	private String getStatus(int type) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] parms = { Integer.valueOf(type) };
			s_logger.entering(s_className, "getStatus", parms);
		}
		String status;

		// Type 2 maps to the plain word closed rather than to an element. Any other unmatched type
		// gives an empty fragment and a FINEST log entry.
		switch (type) {
		case 1:
			status = "<rpid:away/>";
			break;
		case 2:
			status = "closed";
			break;
		case 3:
			status = "<rpid:busy/>";
			break;
		default: {
			status = "";
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "getStatus",
						"The type" + type + " is invalid");
			}
		}
		}

		return status;
	}

	/**
	 * Allows the reset of the document, so it shall return to original state.
	 */
	public void reset() {
		// The tuple id is not reset, so the next document must begin again with setEntityId and
		// addTuple.
		_tupleBuffer = new StringBuffer();
		_globalBuffer = new StringBuffer();
		_statusBuffer = new StringBuffer();
		_statusInfo = new StringBuffer();
		_isStatusDescriptionSet = false;
		_defaultStatusDecription = "";

	}

	public void setIcon(String uri) {
	}

	/**
	 * No icon is kept: setIcon discards its argument and this always returns an empty string.
	 */
	public String getIcon() {
		return "";
	}
}
