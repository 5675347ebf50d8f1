package com.ibm.rtc.gateway.parsers.rpid;

import com.ibm.rtc.gateway.parsers.DefaultEntity2WayParse;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

/**
 * Builds the gateway's own presence document: PIDF with one tuple, and a person element with the
 * RPID activity, the note and the icon. Read back by {@link RpidRTCHandler} and
 * {@link com.ibm.rtc.gateway.common.PresenceDocSAXParser}.
 */
public class RpidPresenceDocument implements PresenceDocumentServices {

	/**
	 * Indexed by status code. Code 0, available, has no activity, so no activities element is
	 * written.
	 */
	private static final String[] ACTIVITIES = { null, "away", "busy", "in-a-meeting", "stepped-out",
			"be-right-back", "on-the-phone", "not-at-desk" };

	private String _entity = "";
	private String _tupleId;
	private String _basicStatus = "open";
	private String _activity;
	private String _note;
	private String _icon = "";

	/**
	 * Starts a new document for that entity.
	 */
	public void setEntityId(String entityId) {
		// Resetting here means setEntityId must come first. Anything set before it is lost.
		reset();
		_entity = entityId;
	}

	public void addTuple(String tupleId, String basicStatus) {
		_tupleId = tupleId;
		_basicStatus = basicStatus;
	}

	public void addExtendedStatus(int status) {
		// Code 0 or a code out of range leaves the activity as it was. For example 2 gives "busy".
		if (status > 0 && status < ACTIVITIES.length)
			_activity = ACTIVITIES[status];
	}

	/**
	 * Plain text, or an XML fragment (starting with '&lt;') that is taken as it is.
	 */
	public void addExtendedStatusDescription(String description) {
		// A fragment is inserted unescaped into the person element. Plain text is escaped, for
		// example "a & b" becomes "<rpid:note>a &amp; b</rpid:note>". A null description throws
		// NullPointerException.
		if (description.startsWith("<"))
			_note = description;
		else
			_note = "<rpid:note>" + DefaultEntity2WayParse.toXML(description) + "</rpid:note>";
	}

	public void setIcon(String iconUrl) {
		_icon = iconUrl;
	}

	public String getIcon() {
		return _icon;
	}

	/**
	 * Nothing is reset here, so repeated calls return the same document.
	 */
	public Object getPDoc() {
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		doc.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\"")
				.append(" xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" xmlns:ci=\"urn:ietf:params:xml:ns:pidf:cipid\"")
				.append(" entity=\"").append(DefaultEntity2WayParse.toXML(_entity)).append("\">");
		// With no tuple id, "t1" is written.
		doc.append("<tuple id=\"").append(DefaultEntity2WayParse.toXML(_tupleId == null ? "t1" : _tupleId))
				.append("\"><status><basic>").append(DefaultEntity2WayParse.toXML(_basicStatus)).append("</basic></status></tuple>");
		doc.append("<dm:person id=\"p1\">");
		if (_activity != null)
			doc.append("<rpid:activities><rpid:").append(_activity).append("/></rpid:activities>");
		if (_note != null)
			doc.append(_note);
		// An empty icon is left out.
		if (_icon.length() > 0)
			doc.append("<ci:icon>").append(DefaultEntity2WayParse.toXML(_icon)).append("</ci:icon>");
		doc.append("</dm:person></presence>");
		return doc.toString();
	}

	public void reset() {
		_entity = "";
		_tupleId = null;
		_basicStatus = "open";
		_activity = null;
		_note = null;
		_icon = "";
	}
}
