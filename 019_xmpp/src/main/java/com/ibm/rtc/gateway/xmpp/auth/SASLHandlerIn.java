/*
 * Runs the receiving side of an XMPP SASL exchange over one ConnectionIn, reading from its reader
 * and writing to its writer. performHandshake drives the calls in order: receiveAuth parses the
 * peer's auth element, which is checked against the EXTERNAL mechanism and the connection's from
 * domain. On success it sends a success element, replaces the reader, reads the peer's restarted
 * stream header and writes our header and features. Otherwise it sends a failure element and an
 * end tag. The connection is the only state, and every method works through it.
 */
package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.ws.util.Base64;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * A class that encapsulates everything required to perform the SASL handshake on an incoming connection.
 */

public class SASLHandlerIn extends SASLHandler {
    private static String className = SASLHandlerIn.class.getName();
    private static Logger logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(SASLHandlerIn.class));

    /**
     * Supplies the reader, writer, socket and from domain; every read and write in this handler
     * goes through it.
     */
    private ConnectionIn incomingConnection;

    /**
     * Supports construction of a handler that will perform an incoming handshake.
     * 
     * @param incomingConnection
     *            The incoming connection.
     */
    public SASLHandlerIn(ConnectionIn incomingConnection) {
        this.incomingConnection = incomingConnection;
    }

    /**
     * Performs the handshake on the incoming connection, returning true if the handshake completes successfully. This method first processes
     * the &lt;auth&gt; that the peer sends. Only the EXTERNAL mechanism is accepted, and an authorization identity, if given, must match the
     * connection's from domain.
     * <ul>
     * <li>If authentication is successful, we send a &lt;success&gt;, wait for the new stream header and answer with our own stream and features.</li>
     * <li>If authentication failed, we return a &lt;failure&gt; and close the stream.</li>
     * </ul>
     * 
     * @return true if the handshake was successful.
     */
    public boolean performHandshake() throws SAXException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, "performHandshake");

        boolean done = false;

        // reply starts at 0, which matches none of the Reply constants, so any path that does not
        // set SUCCESS falls to the default branch and fails; each of those paths sets cause.
        int reply = 0;
        String mechanism = null;
        String cause = null;

        Auth auth = receiveAuth();
        mechanism = (auth != null) ? auth.getMechanism() : null;
        // The mechanism test ignores case, so "external" passes; a null auth (the first element
        // was not a SASL auth) gives malformed-request, and any other mechanism gives
        // invalid-mechanism.
        if (mechanism != null && mechanism.equalsIgnoreCase("EXTERNAL")) {
            // A present authzid must equal the from domain exactly, case included: from domain
            // "example.org" with authzid "Example.org" yields invalid-authzid. With no initial
            // response text, the peer asserts no authzid and succeeds.
            String authzd = auth.getInitialResponse();
            if (authzd != null) {
                if (authzd.equals(incomingConnection.getFromDomain()))
                    reply = Reply.SUCCESS;
                else
                    cause = "invalid-authzid";
            } else
                reply = Reply.SUCCESS;
        } else
            cause = (auth != null) ? "invalid-mechanism" : "malformed-request";

        switch (reply) {
        case Reply.SUCCESS:
            sendSuccess();
            // done becomes true only when the peer opens a new stream after our success; if its
            // next element is anything else, no stream header is sent and false is returned.
            if (receiveSASLOpeningStream()) {
                sendSASLOpeningStream();
                done = true;
            }
            break;

        default:
            // The failure condition is sent as a child element, then a single end tag follows;
            // done stays false.
            sendFailure(cause);
            sendEndStream();
            done = false;
            break;
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, "performHandshake", done);

        return (done);
    }

    /**
     * Skips an optional start-document event and reads one element; only a start element named
     * AUTH yields an Auth, and any other first event returns null. Character events inside auth
     * are concatenated before Base64 decoding, because the text can arrive split over several
     * events; the bytes are then read as UTF-8.
     */
    private Auth receiveAuth() throws SAXException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, "receiveAuth");

        Auth auth = null;
        XMLEvent event = null;
        StartElement start = null;
        String mechanism = null;
        Characters characters = null;
        String data = null;
        String initialResponse = null;

        XMLReader reader = incomingConnection.getReader();
        event = reader.nextEvent();
        if (event.isStartDocument()) {
            event = reader.nextEvent();
        }
        if (event.isStartElement()) {

            start = (StartElement) event;
            if (start.getName().equals(SASLHandler.AUTH)) {
                mechanism = start.getAttributeByName(new QName("mechanism")).getValue();

                event = reader.nextEvent();
                if (event.isCharacters()) {
                    StringBuffer buffer = new StringBuffer();
                    while (event.isCharacters()) {
                        characters = (Characters) event;
                        buffer.append(characters.getData());
                        event = reader.nextEvent();
                    }
                    data = buffer.toString();
                    try {
                        initialResponse = new String(Base64.decode(data), "UTF-8");
                    } catch (Exception x) {}
                }
                // After the text, or directly after the start tag when auth is empty, the next
                // event must be the auth end tag; a child element or any other event throws
                // IllegalStateException.
                if (!event.isEndElement()) {
                    throw new IllegalStateException();
                }

                auth = new Auth(mechanism, initialResponse);
            }
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, "receiveAuth", auth);
        return (auth);
    }

    /**
     * After SASL success the peer restarts the stream as a new XML document, so the old reader is
     * closed and cleared, and the next getReader call must yield a reader for the new stream. The
     * header is accepted when its first start element, after an optional start-document, is
     * STREAM; its attributes are not checked.
     */
    private boolean receiveSASLOpeningStream() throws SAXException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, "receiveSASLOpeningStream");

        boolean streamOk = false;
        XMLEvent event = null;
        StartElement start = null;

        // A new stream starts after SASL success, so the reader is replaced
        incomingConnection.getReader().close();
        incomingConnection.setReader(null);

        XMLReader reader = incomingConnection.getReader();
        event = reader.nextEvent();
     
        if (event.isStartDocument()) {
            event = reader.nextEvent();
        }
        
        if (event.isStartElement()) {
            start = (StartElement) event;
            if (start.getName().equals(SASLHandler.STREAM)) {
                streamOk = true;
            }
        }
        
        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, "receiveSASLOpeningStream", streamOk);

        return (streamOk);
    }

    /**
     * Returns the decoded text of a SASL response, joined from all character events and read from
     * Base64 as UTF-8; an abort element, an empty response or any other event all yield null, so
     * the return value does not tell them apart.
     */
    private String receiveResponse() throws SAXException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, "receiveResponse");

        String response = null;
        XMLEvent event = null;
        StartElement start = null;
        Characters characters = null;
        String data = null;

        XMLReader reader = incomingConnection.getReader();

        event = reader.nextEvent();

        if (event.isStartElement()) {
            start = (StartElement) event;

            QName name = start.getName();
            if (name.equals(SASLHandler.RESPONSE)) {
                event = reader.nextEvent();
                if (event.isCharacters()) {
                    StringBuffer buffer = new StringBuffer();
                    while (event.isCharacters()) {
                        characters = (Characters) event;
                        buffer.append(characters.getData());
                        event = reader.nextEvent();
                    }
                    data = buffer.toString();
                    try {
                        response = new String(Base64.decode(data), "UTF-8");
                    } catch (Exception x) {}
                }
                if (!event.isEndElement()) {
                    throw new IllegalStateException();
                }
            } else if (name.equals(SASLHandler.ABORT)) {
                ;
            }
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, "receiveResponse", response);
        return (response);
    }

    /**
     * The challenge text is written as given, so any Base64 encoding must already be applied by
     * the caller; null produces an empty challenge element.
     */
    private void sendChallenge(String challenge) throws SAXException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, "sendChallenge", challenge);

        XMLWriter writer = incomingConnection.getWriter();

        writer.writeStartElement("challenge");
        writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
        if (challenge != null) {
            writer.writeCharacters(challenge);
        }
        writer.writeEndElement();
        writer.flush();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, "sendChallenge");
    }

    /**
     * stream:stream is opened here but not closed, while stream:features is opened and closed
     * empty; the from attribute is the host name of the local socket address.
     */
    private void sendSASLOpeningStream() throws SAXException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, "sendSASLOpeningStream");

        XMLWriter writer = incomingConnection.getWriter();
        writer.writeStartElement("stream:stream");

        writer.writeAttribute("xmlns", "jabber:server");
        writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
        writer.writeAttribute("from", incomingConnection.getSocket().getLocalAddress().getHostName());
        writer.writeAttribute("id", "123123123");
        writer.writeAttribute("version", "1.0");
        writer.writeStartElement("stream:features");
        writer.writeEndElement();

        writer.flush();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, "sendSASLOpeningStream");
    }

    /**
     * The end tag closes whichever element the writer still has open; sendFailure closes both of
     * its own elements first, so this tag does not close the failure element.
     */
    private void sendEndStream() throws SAXException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, "sendEndStream");

        XMLWriter writer = incomingConnection.getWriter();
        writer.writeEndElement();

        writer.flush();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, "sendEndStream");
    }

    /**
     * The cause string becomes the child's element name: cause "invalid-mechanism" is written as
     * an empty invalid-mechanism element inside failure, so it must be a valid XML name.
     */
    private void sendFailure(String cause) throws SAXException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, "sendFailure", cause);

        XMLWriter writer = incomingConnection.getWriter();

        writer.writeStartElement("failure");
        writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");

        writer.writeStartElement(cause);
        writer.writeEndElement();

        writer.writeEndElement();
        writer.flush();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, "sendFailure");
    }

    /**
     * Flushing here makes sure the peer receives success before performHandshake blocks reading
     * the new stream header.
     */
    private void sendSuccess() throws SAXException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, "sendSuccess");

        XMLWriter writer = incomingConnection.getWriter();

        writer.writeStartElement("success");
        writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
        writer.writeEndElement();
        writer.flush();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, "sendSuccess");
    }

}
