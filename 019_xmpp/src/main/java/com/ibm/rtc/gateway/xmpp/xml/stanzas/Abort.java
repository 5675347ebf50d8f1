/*
 * Writes the SASL abort element as an empty element in the SASL namespace, declared as the default
 * namespace, and flushes the writer so it goes out at once. Reading an abort consumes nothing from
 * the reader.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class Abort implements StanzaElement {

    public static final QName QNAME =  new QName("urn:ietf:params:xml:ns:xmpp-sasl", "abort");

	public Abort() { }

    /**
     * Leaves the reader untouched, since an abort element has no content to consume; its end event
     * stays for the caller.
     */
    public void readFromStream(StartElement child, XMLReader reader)
            throws SAXException {
    }

    public void writeToStream(XMLWriter writer) throws SAXException {
        writer.writeStartElement("urn:ietf:params:xml:ns:xmpp-sasl", "abort");
        writer.writeDefaultNamespace("urn:ietf:params:xml:ns:xmpp-sasl");
        writer.writeEndElement();
        writer.flush();
    }

}
