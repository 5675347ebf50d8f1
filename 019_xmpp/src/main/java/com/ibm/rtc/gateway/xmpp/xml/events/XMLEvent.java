/*
 * Base type for parsed XML events; each predicate tests the runtime subclass with instanceof, so
 * callers can branch on the kind of event before casting it to StartElement, EndElement,
 * Characters or a document marker.
 */
package com.ibm.rtc.gateway.xmpp.xml.events;

public class XMLEvent {

    public XMLEvent() { }
    
    public boolean isStartElement() {
        return this instanceof StartElement;
    }

    public boolean isEndElement() {
        return this instanceof EndElement;
    }

    public boolean isStartDocument() {
        return this instanceof StartDocument;
    }
    
    public boolean isEndDocument() {
        return this instanceof EndDocument;
    }

    public boolean isCharacters() {
        return this instanceof Characters;
    }
}
