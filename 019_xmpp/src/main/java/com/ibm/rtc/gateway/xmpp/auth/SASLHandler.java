/*
 * Holds the qualified XML names shared by the SASL handshake code: stream-namespace elements and
 * SASL-namespace elements that subclasses compare against incoming start tags, for example
 * SASLHandlerIn matching AUTH, RESPONSE, ABORT and STREAM. It has no methods and keeps no
 * per-connection state.
 */
package com.ibm.rtc.gateway.xmpp.auth;

import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * A class that supports a variety of common features used to support the SASL handshake.
 */

public class SASLHandler {
    private static String className = "com.ibm.rtc.gateway.xmpp.auth.TLSHandlerOut";
    private static Logger logger = Logger.getLogger(className);

    /**
     * Stream-level names use the streams namespace, so a peer's opening tag matches STREAM only
     * when both namespace and local name agree.
     */
    protected static final QName STREAM = new QName("http://etherx.jabber.org/streams", "stream");
    protected static final QName STREAM_FEATURES = new QName("http://etherx.jabber.org/streams", "features");
    protected static final QName STREAM_ERROR = new QName("http://etherx.jabber.org/streams", "error");

    /**
     * QName equality compares namespace URI and local part, so an auth element sent without the
     * SASL namespace will not match AUTH.
     */
    protected static final QName ABORT = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "abort");
    protected static final QName AUTH = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "auth");
    protected static final QName MECHANISMS = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "mechanisms");
    protected static final QName MECHANISM = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "mechanism");
    protected static final QName CHALLENGE = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "challenge");
    protected static final QName RESPONSE = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "response");
    protected static final QName SUCCESS = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "success");
    protected static final QName FAILURE = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "failure");
}
