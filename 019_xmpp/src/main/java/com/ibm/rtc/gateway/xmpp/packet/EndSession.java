/*
 * Carries a single key attribute on an EndSession element in the empty namespace, read from and
 * written to the XML stream.
 */
package com.ibm.rtc.gateway.xmpp.packet;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class EndSession implements StanzaElement {
	private static final long serialVersionUID = 1;
	
	public static final QName QNAME = new QName("", "EndSession" );
	
	private String _key;

	public String getKey() {
		return _key;
	}

	public void setKey( String key ) {
		this._key = key;
	}

	public void readFromStream( StartElement event, XMLReader reader) throws SAXException {
		// The key is read only when the local name matches, and the namespace is not checked. A
		// mismatch still falls through to the skip loop.
		if( event.getName().getLocalPart().equals(QNAME.getLocalPart() ) ){
			setKey( event.getAttributeByName(new QName("","key") ).getValue() );
		}	
		
		// Consumes events up to the first end element, so the reader is left past this element.
		for( XMLEvent e = reader.nextEvent() ; ! e.isEndElement() ; e = reader.nextEvent() ){
		}
	}

	public void writeToStream(XMLWriter writer) throws SAXException {
		writer.setNamespace("");
		writer.writeStartElement( QNAME.getLocalPart() );
		
		if ( _key != null )
			writer.writeAttribute("key", getKey() );
				
	    writer.writeEndElement();
	}
}
