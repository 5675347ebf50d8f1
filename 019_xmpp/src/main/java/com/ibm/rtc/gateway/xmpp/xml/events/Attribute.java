/*
 * Holds a single XML attribute as a qualified name paired with its string value, in the same event
 * hierarchy as elements.
 */
package com.ibm.rtc.gateway.xmpp.xml.events;

import javax.xml.namespace.QName;

public class Attribute extends XMLEvent {

    private QName _qname;
    private String _value;

    public Attribute() {}

    /**
     * Package-private so StartElement can build a filled attribute in one step; the public
     * no-argument form relies on the two setters instead.
     */
    Attribute(QName qname, String value) {
        this._qname = qname;
        this._value = value;
    }
    
    public QName getName() {
        return _qname;
    }
    public void setQName(QName qname) {
        _qname = qname;
    }

    public String getValue() {
        return _value;
    }
    
    public void setValue(String value) {
        _value = value;
    }

    

}
