/*
 * Represents an opening tag: its qualified name, the SAX attribute list kept as given, and a map
 * from prefix to namespace URI. Attribute lookups go straight to the SAX list and wrap a match in
 * a new Attribute, while the prefix map answers namespace queries.
 */
package com.ibm.rtc.gateway.xmpp.xml.events;

import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class StartElement extends XMLEvent {

    private QName _qname;
    private Attributes _attrs;
    private Map _prefixMap;
    
    public QName getName() {
        return _qname;
    }

    public void setName(QName qname) {
        this._qname = qname;
    }

    public Attributes getAttributes() {
        return _attrs;
    }
    
    public void setAttributes(Attributes attrs) {
        this._attrs = attrs;
    }

    /**
     * Looks up by namespace URI and local part together; returns null both when no attribute list
     * was set and when the attribute is absent, so callers must check before use.
     */
    public Attribute getAttributeByName(QName qname) {
        if (_attrs == null) {
            return null;
        }
        String value = _attrs.getValue(qname.getNamespaceURI(), qname.getLocalPart());
        if (value == null) {
            return null;
        }
        return new Attribute(qname, value);
    }

    /**
     * Returns null when no prefix map was set as well as when the prefix is not in it.
     */
    public String getNamespaceURI(String locator) {
        if (_prefixMap == null) {
            return null;
        }
        return (String)_prefixMap.get(locator);
    }

    public void setPrefixMap(Map prefixMap) {
        this._prefixMap = prefixMap;
    }

    /**
     * Attributes print by local name only, each name="value" placed straight after the previous
     * one; a null attribute list gives just the tag name.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<");
        sb.append(_qname);
        sb.append(" ");
        if (_attrs != null) {
            for (int i=0; i < _attrs.getLength(); i++) {
                sb.append(_attrs.getLocalName(i));
                sb.append("=\"");
                sb.append(_attrs.getValue(i));
                sb.append("\"");
            }
        }
        sb.append(" >");
        return sb.toString();
    }
}
