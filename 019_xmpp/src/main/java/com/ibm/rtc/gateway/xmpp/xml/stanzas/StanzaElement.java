/*
 * Contract for XML elements that parse themselves from an XMLReader once their start element has
 * already been read, and that serialize themselves to an XMLWriter.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;

import java.io.Serializable;
import java.util.ResourceBundle;

import org.xml.sax.SAXException;

public interface StanzaElement extends Serializable {
    /**
     * Loaded once, when the interface is initialized; a missing bundle throws
     * MissingResourceException at that point.
     */
    public static final ResourceBundle rb = ResourceBundle.getBundle("com.ibm.xmpp.stanzas.stanzas");

    void readFromStream(StartElement startElement, XMLReader xMLReader) throws SAXException;

    void writeToStream(XMLWriter xMLWriter) throws SAXException;
}
