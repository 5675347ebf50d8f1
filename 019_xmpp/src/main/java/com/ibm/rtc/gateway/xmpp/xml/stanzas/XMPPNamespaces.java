/*
 * Namespace URI constants used to build element QNames in the stanza classes and the prefix tables
 * of XMPPNSContext.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

public interface XMPPNamespaces {
    public static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    public static final String STREAM = "http://etherx.jabber.org/streams";
    public static final String XMPP_STREAMS = "urn:ietf:params:xml:ns:xmpp-streams";
    public static final String DIALBACK = "jabber:server:dialback";
    public static final String TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    public static final String SERVER = "jabber:server";
    public static final String PING = "urn:xmpp:ping";
    public static final String STANZA = "urn:ietf:params:xml:ns:xmpp-stanzas";
}
