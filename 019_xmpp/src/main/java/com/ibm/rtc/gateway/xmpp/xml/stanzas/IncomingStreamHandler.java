/*
 * Contract for running the opening negotiation of an incoming stream, reading from one XML reader
 * and answering on one writer.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;

import org.xml.sax.SAXException;

public interface IncomingStreamHandler {

	void performHandshake(XMLReader reader, XMLWriter writer) throws SAXException;
}
