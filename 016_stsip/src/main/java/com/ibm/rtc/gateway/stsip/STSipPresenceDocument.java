/*
 * Builds an outgoing presence XML document as a string, piece by piece, through
 * PresenceDocumentServices calls made by a parsing handler. setEntityId writes the XML header and
 * the presence element with its entity attribute. addTuple adds a tuple and its basic status to
 * the same _presenceDoc string, while extended status and description go into the separate
 * _statusSection buffer. getPDoc joins the two parts and closes status, tuple and presence, so
 * setEntityId and addTuple are expected before getPDoc. reset clears both parts so the instance
 * can be reused; icons are not kept.
 */
package com.ibm.rtc.gateway.stsip;

import com.ibm.rtc.gateway.parsers.DefaultEntity2WayParse;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import java.util.logging.Level;
import java.util.logging.Logger;

public class STSipPresenceDocument implements PresenceDocumentServices {
	
	private static final String s_className = STSipPresenceDocument.class.getName();
	protected static final Logger _logger = Logger.getLogger(s_className);
	/**
	 * Head of the document (header, presence tag, tuple and basic status), left with the status,
	 * tuple and presence elements open until getPDoc closes them.
	 */
	private String _presenceDoc = "";
	/**
	 * Holds the extended status and description elements, which getPDoc places after the basic
	 * element and before the closing tags.
	 */
	private StringBuffer _statusSection = new StringBuffer();
	
	// Statics 
	private static final String ST_SIP_INIT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><presence xmlns=\"urn:ietf:params:xml:ns:cpim-pidf\" xmlns:sametime=\"urn:ibm:pidf-status-type\" entity=\"";
	private static final String PRES = "pres:";
	final static String ST_SIP_STATUS_ACTIVE = "sametime_active";
	final static String ST_SIP_STATUS_ACTIVE_DESC = "I am online";
	final static String ST_SIP_STATUS_AWAY = "sametime_away";
	final static String ST_SIP_STATUS_DND = "sametime_dnd";
	private static final String ST_SIP_TAG_END = "\">";
	private static final String STATUS_START = "<sametime:sametime_status>";
	private static final String STATUS_END = "</sametime:sametime_status>";
	
	private static final String STATUS_DESC_START = "<sametime:sametime_status_message>";
	private static final String STATUS_DESC_END = "</sametime:sametime_status_message>";
	private static final String ST_SIP_END = "</status></tuple></presence>";
	

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#setEntityId(java.lang.String)
	 */
	public void setEntityId(String entity) {
		if (_logger.isLoggable(Level.FINER)) {
			Object[] arguments = { entity };
			_logger.entering(s_className, "setEntityId", arguments);
		}
		// The header is appended rather than assigned, so reset must run before a second document
		// is built on the same instance.
		_presenceDoc += ST_SIP_INIT;
		// The pres: prefix is added only when the entity does not already start with it, so "bob"
		// becomes "pres:bob" while "pres:bob" stays as it is.
		if (entity.indexOf(PRES, 0) != 0)
			_presenceDoc += PRES;
		_presenceDoc += DefaultEntity2WayParse.toXML(entity) + ST_SIP_TAG_END;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#addTuple(java.lang.String, java.lang.String)
	 */
	//	<tuple id="sometuple">
	//<status>
	//         <basic>open</basic>
	//</status>
	//</tuple>
	public void addTuple(String id, String basicStatus) {
		if (_logger.isLoggable(Level.FINER)) {
			Object[] arguments = { id, basicStatus };
			_logger.entering(s_className, "addTuple", arguments);
		}
		// The id is written as given while basicStatus is escaped, and the status element is left
		// open so extended status elements can follow the basic element.
		StringBuffer doc = new StringBuffer(_presenceDoc);
		doc.append("<tuple id=\"").append(id).append(ST_SIP_TAG_END)
		   .append("<status><basic>");
		doc.append(DefaultEntity2WayParse.toXML(basicStatus)).append("</basic>");
		_presenceDoc = doc.toString();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#addExtendedStatus(int)
	 */
	public void addExtendedStatus(int type) {
		if (_logger.isLoggable(Level.FINER)) {
			Object[] arguments = { new Integer(type) };
			_logger.entering(s_className, "addExtendedStatus", arguments);
		}
		// Each call appends another status element whose text comes from getStatus.
		_statusSection.append(STATUS_START).append(getStatus(type)).append(STATUS_END);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#addExtendedStatusDescription(java.lang.String)
	 */
	public void addExtendedStatusDescription(String description) {
		if (_logger.isLoggable(Level.FINER)) {
			Object[] arguments = { description };
			_logger.entering(s_className, "addExtendedStatusDescription", arguments);
		}
		// The description is escaped, so markup characters in it appear as text in the XML.
		_statusSection.append(STATUS_DESC_START).append(DefaultEntity2WayParse.toXML(description)).append(STATUS_DESC_END);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#setIcon(java.lang.String)
	 */
	public void setIcon(String icon) {
		// not supported
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#getIcon()
	 */
	public String getIcon() {
		return"";
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#getPDoc()
	 */
	public Object getPDoc() {
		// Example: after setEntityId("bob"), addTuple("t1", "open") and addExtendedStatus(0), the
		// result is the header, presence with entity pres:bob, tuple t1 with basic open, a status
		// element holding ST_SIP_STATUS_ACTIVE, then the three closing tags.
		String pdoc = _presenceDoc + _statusSection.toString() + ST_SIP_END;
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.logp(Level.FINEST, s_className, "getPDoc", "The final presence document is " + pdoc);
        }
		return pdoc;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices#reset()
	 */
	public void reset() {
		// Both parts are replaced, so the next document starts from nothing and needs setEntityId
		// again.
		_presenceDoc = "";
		_statusSection = new StringBuffer();
	}
	
	/**
	 * getStatus
	 * 
	 * @param  atType
	 * @return String representing the simple state
	 */
	private String getStatus(int atType)
	{
		if (_logger.isLoggable(Level.FINER)) {
			Object[] arguments = { new Integer(atType) };
			_logger.entering(s_className, "getStatus", arguments);
		}
		String status = null;
		// Maps the numeric type to a status string: 0 gives active, 1 and 3 give away, 2 gives
		// do-not-disturb, and any other value leaves status null and is only logged.
		switch (atType)
		{
		// Simple online status mapping
		case 1:
			status = ST_SIP_STATUS_AWAY;
			break;
		case 3:
			status = ST_SIP_STATUS_AWAY;
			break;			
		case 0:
			status = ST_SIP_STATUS_ACTIVE;
			break;
		case 2:
			status = ST_SIP_STATUS_DND;
			break;
		default:
			if (_logger.isLoggable(Level.FINEST)) {
				_logger.logp(Level.FINEST, s_className, "getStatus", "The type" + atType +" is invalid");
			}		
		}
		return status;
	}
}
