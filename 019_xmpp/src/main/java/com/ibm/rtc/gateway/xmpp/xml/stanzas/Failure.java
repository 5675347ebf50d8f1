/*
 * Reads and writes the SASL failure element, whose cause is carried as the name of a child element
 * in the SASL namespace. Reading scans events until the failure end tag, recording the local name
 * of each SASL-namespace child and checking that an end tag right after it closes that child;
 * writing emits failure with the stored cause as an empty child. getCause exposes what was read.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class Failure implements StanzaElement {

    public static final QName QNAME = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "failure");

	/**
	 * Cause names offered as constants for callers; readFromStream stores whatever local name
	 * arrives, not a value chosen from these.
	 */
	public final static String aborted = "aborted";
	public final static String incorrectEncoding = "incorrectEncoding";
	public final static String invalidAuthzid = "invalidAuthzid";
	public final static String invalidmechanism = "invalidmechanism";
	public final static String mechanismTooWeak = "mechanismTooWeak";
	public final static String notAuthorized = "notAuthorized";
	public final static String temporaryAuthFailure = "temporaryAuthFailure";

	private String cause;
    
    public Failure() {
    }

    public void readFromStream(StartElement child, XMLReader reader)
            throws SAXException {
        XMLEvent e;

        if (child == null || !child.getName().equals(QNAME)) {
            throw new IllegalArgumentException();
        }
        // A loop rather than fixed steps, so text such as whitespace between tags is passed over.
        while(reader.hasNext()) {
            e = reader.nextEvent();
            if(e.isStartElement()) {
            	StartElement startElem = (StartElement) e;
            	// A child in another namespace is still consumed and checked but leaves the cause
            	// as it was; with several SASL children the last one wins.
            	if(startElem.getName().getNamespaceURI().equals("urn:ietf:params:xml:ns:xmpp-sasl"))
            	{
            		this.cause = startElem.getName().getLocalPart();
            	}
                // Reads the event after the child's start without a hasNext check; if it is an end
                // tag it must close the same child or SAXException is thrown, and any other event
                // is skipped.
                e = reader.nextEvent();
                if(e.isEndElement()) {
                    EndElement end = (EndElement)e;
                    if(!startElem.getName().equals(end.getName())) {
                        throw new SAXException("Expected end of " + startElem.getName());
                    }
                }
            }
            else if (e.isEndElement()) {
            	EndElement end = (EndElement)e;
                // Other end tags are ignored; only the failure end tag stops reading, and running
                // out of events also returns, leaving cause null if no SASL child was seen.
                if (end.getName().equals(QNAME)) {
                	return;
                }
            }
        }
    }

    /**
     * Writes the cause as the local name of an empty child under the SASL default namespace; the
     * first end call closes that child and the second closes failure.
     */
    public void writeToStream(XMLWriter writer) throws SAXException {
        writer.writeStartElement(QNAME.getLocalPart());
        writer.writeDefaultNamespace(QNAME.getNamespaceURI());
        writer.writeStartElement(this.cause);
        writer.writeEndElement();
        writer.writeEndElement();
        writer.flush();
    }
    
    public String getCause()
    {
    	return this.cause;
    }

}
