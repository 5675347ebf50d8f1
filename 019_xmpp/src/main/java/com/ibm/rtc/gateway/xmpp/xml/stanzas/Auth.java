/*
 * Builds the SASL auth element that starts authentication: the chosen mechanism as an attribute
 * and an optional initial response as text. Writing flushes at once so the element is sent;
 * reading one throws UnsupportedOperationException.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;


public class Auth implements StanzaElement {
	public static final QName QNAME = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "auth");
	private String mechanism;
	private String initialResponse;

	public void readFromStream(StartElement child, XMLReader reader) throws SAXException
	{
		throw new UnsupportedOperationException();
	}

	public void writeToStream(XMLWriter writer) throws SAXException
	{
		// Writes the bare local name, then declares the SASL URI as the default namespace so the
		// element lands in it.
		writer.writeStartElement(QNAME.getLocalPart());
		writer.writeDefaultNamespace(QNAME.getNamespaceURI());
		writer.writeAttribute("mechanism", getMechanism());
		// Null and empty responses are both left out, giving an empty element rather than empty
		// text.
		if ((initialResponse != null) && (initialResponse.length() > 0)) 
		{
			writer.writeCharacters(initialResponse);
		}
		writer.writeEndElement();
        writer.flush();
	}

	public String getMechanism() {
		return mechanism;
	}

	public void setMechanism(String mechanism) {
		this.mechanism = mechanism;
	}

	public String getInitialResponse() {
		return initialResponse;
	}

	public void setInitialResponse(String initialResponse) {
		this.initialResponse = initialResponse;
	}

}
