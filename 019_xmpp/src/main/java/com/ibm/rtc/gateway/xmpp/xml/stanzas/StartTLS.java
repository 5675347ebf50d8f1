/*
 * Parses a starttls element and records whether its first child element has the local name
 * required; writeToStream emits nothing.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class StartTLS implements StanzaElement {
    public static final QName QNAME = new QName(XMPPNamespaces.TLS, "starttls");
    private boolean isRequired;

    public boolean isRequired() {
        return this.isRequired;
    }

    @Override // com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement
    public void readFromStream(StartElement bindElem, XMLReader reader) throws SAXException {
        // The caller has already consumed the start element, and it must match QNAME; otherwise an
        // IllegalArgumentException carries the actual name.
        if (!bindElem.getName().equals(QNAME)) {
            throw new IllegalArgumentException(bindElem.getName().toString());
        }
        XMLEvent event = reader.nextEvent();
        if (event.isStartElement()) {
            this.isRequired = ((StartElement) event).getName().getLocalPart().equals("required");
            // Skips one event, expected to be the child's end tag, then reads the next one,
            // expected to close starttls.
            reader.nextEvent();
            event = reader.nextEvent();
        }
        // Returns for any event that is not an end element, or for the starttls end tag; only an
        // end element with another name raises SAXException.
        if (!event.isEndElement() || ((EndElement) event).getName().equals(QNAME)) {
            return;
        }
        throw new SAXException();
    }

    @Override // com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement
    public void writeToStream(XMLWriter writer) throws SAXException {
    }
}
