/*
 * Shared NamespaceContext that maps a fixed set of XMPP and XML prefixes to namespace URIs and
 * back. The single instance fills two separate tables in its private constructor, and each lookup
 * is a plain map get that yields null for unregistered entries.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class XMPPNSContext implements NamespaceContext {
    /**
     * Hashtable rejects null keys, so getNamespaceURI(null) and getPrefix(null) throw
     * NullPointerException.
     */
    private final Map uriToPrefix = new Hashtable();
    private final Map prefixToURI = new Hashtable();
    /**
     * Created eagerly when the class loads; the shown methods only read the tables afterwards.
     */
    private static XMPPNSContext _instance = new XMPPNSContext();

    public static XMPPNSContext getInstance() {
        return _instance;
    }

    private void init() {
        this.uriToPrefix.put("http://www.w3.org/2000/xmlns/", "xmlns");
        this.uriToPrefix.put("http://www.w3.org/XML/1998/namespace", "xml");
        this.uriToPrefix.put("http://etherx.jabber.org/streams", "stream");
        this.uriToPrefix.put(XMPPNamespaces.SASL, "sasl");
        this.uriToPrefix.put(XMPPNamespaces.XMPP_STREAMS, "streams");
        this.uriToPrefix.put(XMPPNamespaces.TLS, "tls");
        this.uriToPrefix.put(XMPPNamespaces.DIALBACK, "db");
        this.uriToPrefix.put(XMPPNamespaces.SERVER, "server");
        this.prefixToURI.put("xmlns", "http://www.w3.org/2000/xmlns/");
        this.prefixToURI.put("xml", "http://www.w3.org/XML/1998/namespace");
        this.prefixToURI.put("stream", "http://etherx.jabber.org/streams");
        this.prefixToURI.put("sasl", XMPPNamespaces.SASL);
        this.prefixToURI.put("streams", XMPPNamespaces.XMPP_STREAMS);
        this.prefixToURI.put("tls", XMPPNamespaces.TLS);
        this.prefixToURI.put("db", XMPPNamespaces.DIALBACK);
        this.prefixToURI.put("server", XMPPNamespaces.SERVER);
        // ping is registered in this direction only, so getPrefix(XMPPNamespaces.PING) returns
        // null.
        this.prefixToURI.put("ping", XMPPNamespaces.PING);
    }

    private XMPPNSContext() {
        init();
    }

    @Override // javax.xml.namespace.NamespaceContext
    public String getNamespaceURI(String prefix) {
        return (String) this.prefixToURI.get(prefix);
    }

    @Override // javax.xml.namespace.NamespaceContext
    public String getPrefix(String uri) {
        return (String) this.uriToPrefix.get(uri);
    }

    @Override // javax.xml.namespace.NamespaceContext
    public Iterator getPrefixes(String uri) {
        // Always returns a one-element iterator; for an unregistered URI, that single element is
        // null.
        String prefix = getPrefix(uri);
        Collection prefixes = new ArrayList(1);
        prefixes.add(prefix);
        return prefixes.iterator();
    }
}
