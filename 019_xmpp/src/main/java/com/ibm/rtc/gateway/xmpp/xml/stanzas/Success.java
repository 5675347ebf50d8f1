/*
 * Reads a SASL success element and discards any character data inside it; writes an empty success
 * element in the SASL default namespace and then flushes.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class Success implements StanzaElement {
    public static final QName QNAME = new QName(XMPPNamespaces.SASL, "success");

    @Override // com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement
    public void readFromStream(StartElement bindElem, XMLReader reader) throws SAXException {
        if (!bindElem.getName().equals(QNAME)) {
            throw new IllegalArgumentException(bindElem.getName().toString());
        }
        // hasNext guards both reads, so a stream that ends early simply returns. The first
        // non-character event, normally the end tag, is consumed and dropped.
        if (reader.hasNext()) {
            XMLEvent e = reader.nextEvent();
            // additional data comes as text before the end tag
            while (e.isCharacters() && reader.hasNext()) {
                e = reader.nextEvent();
            }
        }
    }

    @Override // com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement
    public void writeToStream(XMLWriter writer) throws SAXException {
        writer.writeStartElement(QNAME.getLocalPart());
        writer.writeDefaultNamespace(QNAME.getNamespaceURI());
        writer.writeEndElement();
        writer.flush();
    }
}
