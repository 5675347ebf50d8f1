package com.ibm.rtc.gateway.xmpp.packet;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;

import org.xml.sax.SAXException;

/**
 * 
 * Represents the XMPP packet type of a stream ender </stream:stream>. 
 * Needs no children or attributes
 *
 */
public class XMPPStreamEnder extends XMPPPacket {

	/**
	 * A stream end has no content to read, so there is nothing to do here.
	 */
	@Override
	public void readFromStream(StartElement e, XMLReader r) throws SAXException {		
	}

	@Override
	public void writeToStream(XMLWriter w) throws SAXException {
		// Closes every still-open element, which includes the stream:stream opened by XMPPStream.
		w.writeEndDocument();
	}

}
