/*
 * Builds the SASL response element sent back during authentication, holding base64 text. The value
 * is encoded when set, from a string as UTF-8 bytes or from raw bytes, and writeToStream puts that
 * stored text in a response element under the SASL default namespace; reading one throws
 * UnsupportedOperationException.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.ws.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;


public class Response implements StanzaElement {
    public static final QName QNAME = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "response");
    private String base64EncodedResponse;


    public void readFromStream(StartElement child, XMLReader reader)
            throws SAXException {
    	throw new UnsupportedOperationException();
    }

    public void writeToStream(XMLWriter writer) throws SAXException {
        writer.writeStartElement(QNAME.getLocalPart());
        writer.writeDefaultNamespace(QNAME.getNamespaceURI());
        // Writes whatever setResponse stored, so one of the setResponse methods must run first.
        writer.writeCharacters(this.base64EncodedResponse);
        writer.writeEndElement();
        writer.flush();
    }
    
    public void setResponse(String response)
    {
    	try
    	{
    		
    		// Encodes the UTF-8 bytes rather than characters, so any text, including non-ASCII,
    		// becomes plain base64 for the element.
    		this.base64EncodedResponse = Base64.encode(response.getBytes("UTF-8"));
    	} catch(UnsupportedEncodingException e)
    	{
    		// all Java's compatible with UTF-8
    	}
    }
    
    public void setResponse(byte[] responseBytes)
    {
    	this.base64EncodedResponse = Base64.encode(responseBytes);
    			
    }

}
