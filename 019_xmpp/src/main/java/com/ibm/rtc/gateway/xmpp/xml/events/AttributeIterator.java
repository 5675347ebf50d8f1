/*
 * Walks a SAX attribute list by position and hands out each entry as a new Attribute built from
 * its namespace URI, local name and value, so callers work with event objects instead of SAX
 * indexes.
 */
package com.ibm.rtc.gateway.xmpp.xml.events;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class AttributeIterator implements Iterator {
    
    private final Attributes _attrs;
    private int _iterIndex;
    
    AttributeIterator(Attributes attrs) {
        // Starts at -1 because next() increments before reading, so the first call reads index 0.
        this._iterIndex = -1;
        this._attrs = attrs;
    }

    public boolean hasNext() {
        
        // True while the slot after the current one exists; with two attributes, index -1 and 0
        // give true and 1 gives false.
        return (_attrs.getLength() > _iterIndex + 1);
    }

    public Object next() {
        _iterIndex += 1;

        String localName = _attrs.getLocalName(_iterIndex);
        String namespaceURI = _attrs.getURI(_iterIndex);
        String value = _attrs.getValue(_iterIndex);
        
        Attribute a = new Attribute();
        a.setQName(new QName(namespaceURI,localName));
        a.setValue(value);
        return a;
    }

    public void remove() {
    }

}
