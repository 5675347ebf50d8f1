/*
 * Builds a PIDF document with one tuple and a person element, and parses documents with a
 * namespace-aware SAX parser that uses this class as its handler. The handler carries state across
 * callbacks: the tuple being read, whether it is inside an activities element, and a text buffer
 * cleared at every start and end tag. Activities and note found outside any tuple are kept as
 * person values. endDocument copies them into each tuple that has none of its own. Each parse call
 * creates a new handler, because the state belongs to one document.
 */
package com.ibm.rtc.gateway.common;

import com.ibm.rtc.gateway.parsers.DefaultEntity2WayParse;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads and writes PIDF presence documents (RFC 3863) with RPID activities (RFC 4480): the basic
 * status of each tuple, the activities and the note. Activities and note given on the person
 * element apply to every tuple that has none of its own.
 */
public class PresenceDocSAXParser extends DefaultHandler {

	/**
	 * Elements are matched on namespace URI and local name, so a document may use any prefixes.
	 */
	private static final String PIDF_NS = "urn:ietf:params:xml:ns:pidf";
	private static final String RPID_NS = "urn:ietf:params:xml:ns:pidf:rpid";

	private final List<RPIDTuple> _tuples = new ArrayList<RPIDTuple>();
	private RPIDTuple _current;
	private String _personActivities;
	private String _personNote;
	private boolean _inActivities;
	private StringBuilder _activities;
	private final StringBuilder _text = new StringBuilder();

	/**
	 * Builds a presence document with one tuple; away and busy become RPID activities. The note is
	 * XML text, escaped by the caller.
	 */
	public static String createPresenceDocument(String entity, String basicStatus, boolean away,
			boolean busy, String note) {
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// The entity and the basic status are escaped here, while the note is inserted as given.
		doc.append("<presence xmlns=\"").append(PIDF_NS).append("\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\"")
				.append(" xmlns:rpid=\"").append(RPID_NS).append("\" entity=\"").append(DefaultEntity2WayParse.toXML(entity)).append("\">");
		doc.append("<tuple id=\"t1\"><status><basic>").append(DefaultEntity2WayParse.toXML(basicStatus)).append("</basic></status>");
		// A non-empty note is written twice, in the tuple and in the person element.
		if (note != null && note.length() > 0)
			doc.append("<note>").append(note).append("</note>");
		doc.append("</tuple>");
		doc.append("<dm:person id=\"p1\">");
		// For example, away true and busy false gives one activities element holding only
		// rpid:away; with both false the element is left out.
		if (away || busy) {
			doc.append("<rpid:activities>");
			if (away)
				doc.append("<rpid:away/>");
			if (busy)
				doc.append("<rpid:busy/>");
			doc.append("</rpid:activities>");
		}
		if (note != null && note.length() > 0)
			doc.append("<dm:note>").append(note).append("</dm:note>");
		doc.append("</dm:person></presence>");
		return doc.toString();
	}

	/**
	 * Parses a presence document.
	 */
	public static PresenceDocSAXParser parse(String document)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// Turns on secure processing and turns off external entities and external DTD loading;
		// setFeature throws if the parser does not know a feature.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		PresenceDocSAXParser handler = new PresenceDocSAXParser();
		factory.newSAXParser().parse(new InputSource(new StringReader(document)), handler);
		return handler;
	}

	public List<RPIDTuple> getAllTuples() {
		return _tuples;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Cleared at each tag, so the text read at an end tag is only what came after the last tag
		// before it.
		_text.setLength(0);
		// Every element inside activities adds its local name, separated by spaces, whatever its
		// namespace; away and busy give "away busy".
		if (_inActivities) {
			if (_activities.length() > 0)
				_activities.append(' ');
			_activities.append(localName);
		} else if ("tuple".equals(localName) && PIDF_NS.equals(uri)) {
			_current = new RPIDTuple();
			_current.id = attributes.getValue("id");
		} else if ("activities".equals(localName) && RPID_NS.equals(uri)) {
			_inActivities = true;
			_activities = new StringBuilder();
		}
	}

	public void endElement(String uri, String localName, String qName) {
		String text = _text.toString().trim();
		_text.setLength(0);
		// Inside activities, every end tag except the closing activities tag is ignored.
		if (_inActivities) {
			if ("activities".equals(localName) && RPID_NS.equals(uri)) {
				_inActivities = false;
				// Activities inside a tuple belong to that tuple; those outside become the person
				// default.
				if (_current != null)
					_current.activities = _activities.toString();
				else
					_personActivities = _activities.toString();
			}
		} else if ("basic".equals(localName) && _current != null) {
			_current.basicStatus = text;
		} else if ("note".equals(localName)) {
			if (_current != null)
				_current.note = text;
			else
				_personNote = text;
		} else if ("tuple".equals(localName) && _current != null) {
			// A tuple is recorded only at its end tag; a document cut off mid-tuple leaves that
			// tuple out.
			_tuples.add(_current);
			_current = null;
		}
	}

	public void characters(char[] ch, int start, int length) {
		// The parser can deliver one text node in several pieces, so the pieces are appended.
		_text.append(ch, start, length);
	}

	public void endDocument() {
		// Only null fields take the person values, so a tuple's own empty note stays empty.
		for (RPIDTuple tuple : _tuples) {
			if (tuple.activities == null)
				tuple.activities = _personActivities;
			if (tuple.note == null)
				tuple.note = _personNote;
		}
	}
}
