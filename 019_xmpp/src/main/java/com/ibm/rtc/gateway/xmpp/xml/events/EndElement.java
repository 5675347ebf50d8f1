/*
 * Represents a closing tag, identified only by its qualified name.
 */
package com.ibm.rtc.gateway.xmpp.xml.events;

import javax.xml.namespace.QName;

public class EndElement extends XMLEvent {

    private QName _qname;
    
    public EndElement() {}

    public QName getName() {
        return _qname;
    }
    
    public void setName(QName qname) {
        _qname = qname;
    }

    /**
     * Uses QName's own string form, so a namespaced name prints as {uri}local inside the brackets.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("</");
        sb.append(_qname);
        sb.append(">");
        return sb.toString();
    }
}
