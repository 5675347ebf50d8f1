/*
 * Builds an outgoing ping: an iq get with the fixed id "s2s1" and an empty ping child in the
 * urn:xmpp:ping namespace. Reading this element back with XMPPIq.readFromStream records that
 * child, so isPing returns true.
 */
package com.ibm.rtc.gateway.xmpp.packet;

import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;

import org.xml.sax.SAXException;

/**
 * An iq get carrying a ping element in the urn:xmpp:ping namespace.
 *
 */
public class XMPPPing extends XMPPIq {
	
	private static final long serialVersionUID = -1238039274727840585L;
	
	public XMPPPing(String from, String to  ){
		super( from, to, "s2s1", XMPPIq.GET );
		// A null sender replaces both ends with "node" and "proxy", whatever to was passed.
		if( from == null ){
			setFrom( "node");
			setTo( "proxy");
		}
	}

	@Override
	public void writeToStream(XMLWriter writer) throws SAXException {
		writer.writeStartElement( "iq");
	    writer.writeAttribute( "from", from );
	    writer.writeAttribute( "to", to );
	    writer.writeAttribute( "id", id );
	    writer.writeAttribute( "type", "get" );
	    
	    writer.writeStartElement( "ping" );
	    writer.writeDefaultNamespace( "urn:xmpp:ping" );
	    writer.writeEndElement();
	    
	    writer.writeEndElement();
	    writer.flush();
	}

}
