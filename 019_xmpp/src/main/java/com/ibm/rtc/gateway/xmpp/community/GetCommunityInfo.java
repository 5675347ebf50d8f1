/*
 * Request element with no content: writing emits an empty Getcommunityinfo element and flushes.
 */
package com.ibm.rtc.gateway.xmpp.community;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;

import org.xml.sax.SAXException;

public class GetCommunityInfo implements StanzaElement {

	private static final long serialVersionUID = -2371165102091732600L;

	/**
	 * Consumes no events, so the element's end event is left for the caller to read.
	 */
	public void readFromStream(StartElement startEvent, XMLReader reader) throws SAXException {

	}

	public void writeToStream(XMLWriter writer) throws SAXException {
		writer.writeStartElement("Getcommunityinfo");
		writer.writeEndElement();
		writer.flush();
	}
}
