package com.ibm.rtc.gateway.parsers;

import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a presence document into a {@link PresenceDocumentServices}: the entity of the presence
 * element and the first tuple's basic status are passed on here; subclasses pass on the statuses of
 * their format through the handling hooks. Elements and namespaces are known by codes.
 * Namespaces: 1 PIDF, 2 CPIM PIDF, 3 data model, 4 CIPID, 5 community status type, 8 RPID,
 * 13 RPID status. Elements: 1 away, 2 busy, 3 in a meeting, 4 stepped out, 5 be right back, 6 on
 * the phone, 7 not at the desk (the same codes as the extended statuses), 9 presence, 10 tuple,
 * 11 status, 12 activity, 13 basic, 15 activities, 16 person, 17 user input, 18 note or
 * description (or a prefixed "..._status_message"), 19 contact, 20 timestamp, 21 icon, 23 a prefixed
 * "..._status" (a community's own status element); -1 any other.
 */
public class BasicRTCHandler extends DefaultHandler {

	private static final Map<String, Integer> NAMESPACES = new HashMap<String, Integer>();
	private static final Map<String, Integer> ELEMENTS = new HashMap<String, Integer>();
	private static final Map<String, Integer> STATUSES = new HashMap<String, Integer>();

	static {
		NAMESPACES.put("urn:ietf:params:xml:ns:pidf", 1);
		NAMESPACES.put("urn:ietf:params:xml:ns:cpim-pidf", 2);
		NAMESPACES.put("urn:ietf:params:xml:ns:pidf:data-model", 3);
		NAMESPACES.put("urn:ietf:params:xml:ns:pidf:cipid", 4);
		NAMESPACES.put("urn:ibm:pidf-status-type", 5);
		NAMESPACES.put("urn:ietf:params:xml:ns:pidf:rpid", 8);
		NAMESPACES.put("urn:ietf:params:xml:ns:pidf:status:rpid-status", 13);

		// Codes 1 to 7 equal the extended status codes, so a subclass can pass an element code
		// straight on as a status. "meeting" shares 3 with "in-a-meeting", and "description"
		// shares 18 with "note".
		String[][] elements = { { "away", "1" }, { "busy", "2" }, { "in-a-meeting", "3" }, { "meeting", "3" },
				{ "stepped-out", "4" }, { "be-right-back", "5" }, { "on-the-phone", "6" }, { "not-at-desk", "7" },
				{ "presence", "9" }, { "tuple", "10" }, { "status", "11" }, { "activity", "12" }, { "basic", "13" },
				{ "activities", "15" }, { "person", "16" }, { "user-input", "17" }, { "note", "18" },
				{ "description", "18" }, { "contact", "19" }, { "timestamp", "20" }, { "icon", "21" } };
		for (String[] e : elements)
			ELEMENTS.put(e[0], Integer.valueOf(e[1]));

		// "open" counts as available (0) and "closed" as busy (2). A word missing here falls back
		// to 0 in convert.
		String[][] statuses = { { "open", "0" }, { "online", "0" }, { "active", "0" }, { "available", "0" },
				{ "away", "1" }, { "idle", "1" }, { "busy", "2" }, { "dnd", "2" }, { "do-not-disturb", "2" },
				{ "closed", "2" }, { "in-a-meeting", "3" }, { "meeting", "3" }, { "stepped-out", "4" },
				{ "be-right-back", "5" }, { "on-the-phone", "6" }, { "not-at-desk", "7" } };
		for (String[] s : statuses)
			STATUSES.put(s[0], Integer.valueOf(s[1]));
	}

	protected static final int RPID_NAMESPACE = 8;

	protected PresenceDocumentServices _presenceDocServices;

	/** Code of the element last started. */
	protected int _lastElement = -1;

	/** Code of the namespace of the element last started. */
	protected int _lastNameSpace = -1;

	protected boolean _isStatusUpdated;

	protected boolean _isDescriptionSet;

	protected boolean _isAfterActivitiesElement;

	private String _tupleId;
	private boolean _isTupleAdded;
	private String _basicStatus;
	private final StringBuilder _text = new StringBuilder();

	public BasicRTCHandler(PresenceDocumentServices presenceDocServices) {
		_presenceDocServices = presenceDocServices;
	}

	/**
	 * The code of a status word, with or without a community prefix ("x_away" is 1); 0 (available)
	 * for a word not known.
	 */
	protected int convert(String status) {
		// For example " X_Away" gives "away", so 1. "foo" gives 0. With no '_' the whole word is
		// looked up. A null status throws NullPointerException.
		String s = status.trim().toLowerCase();
		Integer code = STATUSES.get(s.substring(s.lastIndexOf('_') + 1));
		return code == null ? 0 : code.intValue();
	}

	/**
	 * Statuses are taken from the RPID activities, once.
	 */
	protected boolean isAllowedToSetExtendedStatus(int nameSpace) {
		// True only for an element in the RPID namespace that comes after an activities element,
		// and before any status has been passed on.
		return nameSpace == RPID_NAMESPACE && _isAfterActivitiesElement && !_isStatusUpdated;
	}

	/** The basic status of the first tuple, once read. */
	protected String getBasicStatus() {
		return _basicStatus;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Text is gathered only since the last start or end tag. So endElement sees the whole text
		// of a leaf element, and _lastElement is the last element started, not necessarily the one
		// ending.
		_text.setLength(0);
		Integer ns = NAMESPACES.get(uri);
		_lastNameSpace = ns == null ? -1 : ns.intValue();
		// Without a local name, the prefix is cut from the qualified name, so "rpid:away" becomes
		// "away".
		String name = localName == null || localName.length() == 0 ? qName.substring(qName.indexOf(':') + 1) : localName;
		Integer element = ELEMENTS.get(name);
		// Known names win. Then "x_status_message" is treated as a note (18) and "x_status" as the
		// community's status element (23).
		if (element == null && name.endsWith("_status_message"))
			element = 18;
		else if (element == null && name.endsWith("_status"))
			element = 23;
		_lastElement = element == null ? -1 : element.intValue();
		// Every presence element passes its entity on. A missing entity attribute passes nothing.
		if (_lastElement == 9) {
			String entity = atts.getValue("entity");
			if (entity != null)
				_presenceDocServices.setEntityId(entity);
		} else if (_lastElement == 10 && _tupleId == null) {
			_tupleId = atts.getValue("id");
		}
		handlingStartElement(_lastNameSpace, _lastElement, qName, atts);
	}

	public void endElement(String uri, String localName, String qName) {
		String text = _text.toString().trim();
		_text.setLength(0);
		// Only the first basic element adds a tuple, even with empty text. A later basic's text
		// goes to handlingCharacters like any other text.
		if (_lastElement == 13 && !_isTupleAdded) {
			_basicStatus = text;
			_presenceDocServices.addTuple(_tupleId, text);
			_isTupleAdded = true;
		} else if (text.length() > 0) {
			handlingCharacters(text);
		}
	}

	/**
	 * The parser may split one text over several calls, so the pieces are appended.
	 */
	public void characters(char[] ch, int start, int length) {
		_text.append(ch, start, length);
	}

	public void endDocument() {
		handlingEndDocument();
	}

	/**
	 * Called at the start of each element with its namespace and element codes.
	 */
	protected void handlingStartElement(int nameSpace, int localName, String name, Attributes atts) {
	}

	/**
	 * Called with the text of the element last started.
	 */
	protected void handlingCharacters(String s) {
	}

	/**
	 * Called at the end of the document.
	 */
	protected void handlingEndDocument() {
	}
}
