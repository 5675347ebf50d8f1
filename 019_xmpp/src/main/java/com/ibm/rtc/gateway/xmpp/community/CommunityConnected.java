/*
 * Carries a community name as the name attribute of a CommunityConnected element, which can be
 * read from or written to the XML stream.
 */
package com.ibm.rtc.gateway.xmpp.community;

import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;

import org.xml.sax.SAXException;

public class CommunityConnected implements StanzaElement {

	private static final long serialVersionUID = -4441022808271888975L;

	private String communityName;

	/**
	 * @return Returns the communityName.
	 */
	public String getCommunityName() {
		return communityName;
	}

	/**
	 * @param communityName
	 *            The communityName to set.
	 */
	public void setCommunityName(String communityName) {
		this.communityName = communityName;
	}
	
	public void readFromStream(StartElement startEvent, XMLReader reader) throws SAXException {
		
		// The start element's own name is not checked; the name attribute is taken from whatever
		// element was passed in.
		communityName = StAXHelper.getAttribute(startEvent, "name");
		XMLEvent event = reader.nextEvent();
		// Skips events up to the first end element of any name, which is this element's own end
		// only when it has no child elements. Text is discarded.
		while(!event.isEndElement()) {
			event = reader.nextEvent();
		}
	}

	public void writeToStream(XMLWriter writer) throws SAXException {
		
		writer.writeStartElement("CommunityConnected");
		// A null name is left out, giving an element with no attributes.
		if(communityName != null) {
			writer.writeAttribute("name", communityName);
		}
		writer.writeEndElement();
		writer.flush();
	}
}
