/*
 * Models an iq stanza with to, from, id and a type kept in two forms: an int constant, which
 * writeToStream uses, and the raw attribute string, which getType and toString report.
 * readFromStream fills both from the start element's attributes. It then scans the content until
 * the closing jabber:server iq, recording an error condition and the QName of any extension child,
 * which isPing later tests.
 */
package com.ibm.rtc.gateway.xmpp.packet;

import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * An iq packet is used to send information between entities in an XMPP domain. 
 *
 **/
public class XMPPIq extends XMPPPacket {
	
	private static final long serialVersionUID = 1L;

	private static final String _className = XMPPIq.class.getName();

	private static final Logger _logger = Logger.getLogger(_className);
	
	public static final QName QNAME = new QName("jabber:server", "iq" );
	
	/**
	 * Convenience constants for the different types of IQ packets.
	 */
	public static final int GET = 0;
	public static final int SET = 1;
	public static final int RESULT = 2;
	public static final int ERROR = 3;

	
	/**
	 * Holds GET, SET, RESULT or ERROR. A fresh instance holds 0, which is GET.
	 */
	protected int type;
	
	protected String id;
	protected String show;
	protected String status;
	protected String priority;
	protected String sType;
	protected QName childNS;
	protected String error;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public XMPPIq(){
		super();
	}

	public XMPPIq(String from, String to, String id, int type ){
		this.from = from;
		this.to = to; 
		this.id = id;
		this.type = type;
	}
	
	public boolean isIq(){
		return true;
	}
	
	public void reverseFromTo(){
		String temp = from;
		from = to;
		to = temp;
	}
	
	/**
	 * Changes only the int type; sType, and so getType, are left as they were.
	 */
	public void setType( int ty){ 
		this.type = ty;
	}
	
	public void readFromStream(StartElement event, XMLReader reader)
			throws SAXException {
    	Map attribs = StAXHelper.getAttributes(event); 
        to = (String) attribs.get("to");
        from = (String) attribs.get("from");
        sType = (String) attribs.get("type");
        // An unrecognised type string leaves the int type unchanged.
        if (sType.equals("get")) {
            type = GET;
        }
        else if (sType.equals("set")) {
            type = SET;
        }
        else if (sType.equals("result")) {
            type = RESULT;
        }
        else if (sType.equals("error")) {
            type = ERROR;
        }

        id = (String) attribs.get("id");
        
    	for( XMLEvent e = reader.nextEvent(); ! isEndOfIQ(e); e = reader.nextEvent() ){
    		if( e.isStartElement() ){
    			StartElement se = (StartElement) e ;
    			StAXHelper.getAttributes( event);
    			QName qname = se.getName();
    			String ns = qname.getNamespaceURI();
    			// Elements in the empty, jabber:server or stanza-error namespace count as core
    			// content. Any other element is taken as the iq's extension, and each such element
    			// overwrites childNS, so the last one read decides.
    			if( ns.equals( "" ) || ns.equals( "jabber:server") || ns.equals("urn:ietf:params:xml:ns:xmpp-stanzas") ){
    				//this could be an error condition...
    				if( type == ERROR && ns.equals("urn:ietf:params:xml:ns:xmpp-stanzas") && !"text".equals(qname.getLocalPart()) ){
    					// In an error iq, for example, <item-not-found
    					// xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/> sets error to
    					// "item-not-found"; the descriptive text element is excluded.
    					error = qname.getLocalPart();
    				}
    			}else{
    				// this should be a child element - of the iq	
    				setChildNS( qname );
    			}
    		}
    	}
	}
	
	private boolean isEndOfIQ(XMLEvent e) {
		boolean result = false;
		if ( e.isEndElement()){
			// Matches both name and namespace, so only an iq end in jabber:server ends the scan.
			result = ((EndElement)e).getName().equals(QNAME);
		}
		return result;
	}

	public void writeToStream(XMLWriter writer) throws SAXException {
	    // Writes only the attributes; no child or error element is written. The type attribute is
	    // omitted when type is outside 0 to 3.
	    writer.writeStartElement("iq");
	    writer.writeAttribute("to", to);
	    writer.writeAttribute("from", from);
	    writer.writeAttribute("id", id);
	    //Write the appropriate type.
	    if (type == GET) {
	        writer.writeAttribute("type", "get");
	    }
	    else if (type == SET) {
	        writer.writeAttribute("type", "set");
	    }
	    else if (type == RESULT) {
	        writer.writeAttribute("type", "result");
	    }
	    else if (type == ERROR) {
	        writer.writeAttribute("type", "error");
	    }

	    writer.writeCharacters("");

	    writer.writeEndElement();
	    writer.flush();

	}

	public String getType() {
		return sType;
	}

	public void setSType(String type) {
		this.sType = type;
	}

	public QName getChildNS() {
		return childNS;
	}

	public void setChildNS(QName childNS) {
		this.childNS = childNS;
	}

	public String getError() {
		return error;
	}

	public void setError(String errorCondition) {
		this.error = errorCondition;
	}

	public boolean isPing() {
		// True for a recorded child such as <ping xmlns='urn:xmpp:ping'/>; only the namespace is
		// compared.
		if( childNS != null && "urn:xmpp:ping".equals(childNS.getNamespaceURI())){
			return true;
		}else{
			return false;
		}
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer( "\n======Message======\n" );
		buf.append( "From: " ).append( from ).append("\n")
		.append( "To:   ").append( to ).append("\n")
		.append( "Id:   ").append( id ).append("\n")
		.append( "Type: ").append( sType ).append("\n" );
		// The error line depends on the int type, while the Type line shows the string.
		if( type == ERROR ){
			buf.append( "Error Condition: ").append( getError() ).append( "\n" );
		}
		
		if( getChildNS() != null ){
			buf.append( getChildNS().toString()).append("\n");
		}
		
		buf.append( "=======End=======\n" ).toString();
		return (buf.toString());
	}

}
