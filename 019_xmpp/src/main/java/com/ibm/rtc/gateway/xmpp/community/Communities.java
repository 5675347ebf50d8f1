/*
 * Reads and writes a communities element that wraps a list of XMPPCommunity entries. Reading walks
 * the event stream and gives each nested community start element to a new XMPPCommunity, which
 * consumes events up to its own end; the result is then appended to the list. Writing emits the
 * wrapper, lets each community write itself in list order, and flushes.
 */
package com.ibm.rtc.gateway.xmpp.community;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class Communities implements StanzaElement {

	private static final long serialVersionUID = -2339595252896340748L;

	public static final QName QNAME = new QName("", "communities");
	
	/**
	 * Filled by readFromStream and handed out by reference from getCommunities, so entries added
	 * there are written later.
	 */
	private final List<XMPPCommunity> communities = new ArrayList<XMPPCommunity>();

	public List<XMPPCommunity> getCommunities() {
		return communities;
	}

	public void readFromStream(StartElement startEvent, XMLReader reader) throws SAXException {
		// Only the local name is compared, so the element is accepted in any namespace; any other
		// name fails with a message-less SAXException.
		if (!startEvent.getName().getLocalPart().equals(QNAME.getLocalPart())) {
			throw new SAXException();
		}

		boolean done = false;
		while (!done) {
			XMLEvent event = reader.nextEvent();
			if (event.isStartElement()) {
				StartElement start = (StartElement) event;
				// community elements
				if (start.getName().getLocalPart().equals("community")) {
					final XMPPCommunity c = new XMPPCommunity();
					c.readFromStream(start, reader);
					this.communities.add(c);

				}
			} else if (event.isEndElement()) {
				EndElement end = (EndElement) event;

				// End elements of unrecognised children are passed over; only the end of
				// communities stops the loop.
				done = end.getName().getLocalPart().equals(QNAME.getLocalPart());
			}
		}
	}

	public void writeToStream(XMLWriter writer) throws SAXException {
		writer.writeStartElement("", "communities");
		writer.writeDefaultNamespace("");
		writer.writeCharacters("");
		
		for (XMPPCommunity c : this.communities) {
			c.writeToStream(writer);
		}
		writer.writeEndElement();
		writer.flush();
	}
}
