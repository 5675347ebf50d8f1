/*
 * Exercises the XML reader and writer from XMLFactory against XMPP server-to-server traffic. The
 * cases are a stream fed one byte at a time, a piped socket that must keep the bytes after an
 * element, written stanzas read back through a reader, and element bodies that stanza classes must
 * consume exactly. It also checks dialback keys against a changed stream id or domain, a SASL
 * handler answering an unsupported mechanism over a loopback socket, and the parsing of a digest
 * challenge into a response. Each test builds its own readers and writers, so the tests share no
 * state.
 */
package com.ibm.rtc.gateway.xmpp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.xmpp.auth.DialbackSessionUtil;
import com.ibm.rtc.gateway.xmpp.auth.SASLHandlerIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.packet.XMPPMessage;
import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.ChallengeMessage;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.ResponseMessage;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Success;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.junit.Test;

/** The XML stream rules the XMPP links rest on: reading a stream as it trickles in, writing stanzas, dialback keys. */
public class XMLStreamTest {

    /** Hands out one byte per read, as a slow peer would. */
    static InputStream trickle(String s) {
        // UTF-8 turns é into two bytes, so trickling splits that character across two reads and
        // the reader must join them again.
        final ByteArrayInputStream in = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
        return new InputStream() {
            public int read() {
                return in.read();
            }

            public int read(byte[] b, int off, int len) {
                // A zero-length request returns 0, as the InputStream contract requires; any other
                // request gets exactly one byte, so a reader sees partial tags and partial
                // characters.
                return len == 0 ? 0 : in.read(b, off, 1);
            }
        };
    }

    /**
     * The timeout turns a reader that blocks waiting for input that never comes into a failure
     * instead of a hang.
     */
    @Test(timeout = 5000)
    public void readsAStreamByteByByteWithNamespaces() throws Exception {
        // The input mixes a default namespace, a prefixed stream namespace and a dialback prefix,
        // a literal > inside a quoted attribute, entity references and non-ASCII text, and it
        // never closes the stream element.
        XMLReader r = XMLFactory.createXMLReader(trickle("<?xml version='1.0'?><stream:stream xmlns='jabber:server' "
                + "xmlns:stream='http://etherx.jabber.org/streams' xmlns:db='jabber:server:dialback' id='s1' to='a>b'>\n "
                + "<db:result from='x' to='y'>k&amp;\u00e9</db:result><message><body>h\u00e9llo &lt;3</body></message>"));
        assertTrue(r.nextEvent().isStartDocument());
        StartElement stream = (StartElement) r.nextEvent();
        assertEquals(XMPPStream.QNAME, stream.getName());
        assertEquals("a>b", stream.getAttributes().getValue("to"));
        assertTrue(r.hasNamespaceDeclaration("jabber:server:dialback"));
        StartElement result = (StartElement) r.nextEvent();
        assertEquals("jabber:server:dialback", result.getName().getNamespaceURI());
        // The entity and the two-byte é arrive as one Characters event, so text must be merged
        // across byte boundaries and entity expansion.
        assertEquals("k&\u00e9", ((Characters) r.nextEvent()).getData());
        assertTrue(r.nextEvent().isEndElement());
        StartElement m = (StartElement) r.nextEvent();
        XMPPMessage msg = new XMPPMessage();
        // readFromStream takes events from the reader up to the end of message, so the next event
        // is whatever follows the message.
        msg.readFromStream(m, r);
        assertEquals("h\u00e9llo <3", msg.getMessage());
        XMLEvent end = r.nextEvent();
        // The input ends with no closing stream tag, yet the end of input is reported as end of
        // document.
        assertTrue(end.isEndDocument());
        assertFalse(r.hasNext());
    }

    /** After a proceed element the TLS handshake bytes must stay on the socket for the SSL layer. */
    @Test(timeout = 5000)
    public void leavesWhatFollowsAnElementOnTheSocket() throws Exception {
        // The pipe acts as a socket: the reader sees only what has been written so far, so reading
        // ahead past the element would block or swallow later bytes.
        PipedOutputStream peer = new PipedOutputStream();
        PipedInputStream socket = new PipedInputStream(peer);
        XMLReader r = XMLFactory.createXMLReader(socket);
        peer.write("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>".getBytes(StandardCharsets.UTF_8));
        assertEquals("proceed", ((StartElement) r.nextEvent()).getName().getLocalPart());
        assertTrue(r.nextEvent().isEndElement());
        // This byte is written only after the element was parsed; reading it straight from the
        // pipe shows the reader did not take it.
        peer.write(22);
        assertEquals(22, socket.read());
    }

    @Test(timeout = 5000)
    public void writesStreamHeaderAndEscapedStanzas() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLWriter w = XMLFactory.createXMLWriter(out);
        XMPPStream stream = new XMPPStream();
        // Dialback adds the xmlns:db declaration that the header check below expects.
        stream.setDialback(true);
        stream.writeToStream(w);
        new XMPPMessage("u@xmpp.test", "v@gw.test", "a<b & 'c'").writeToStream(w);
        new com.ibm.rtc.gateway.xmpp.packet.XMPPStreamEnder().writeToStream(w);
        String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // The header ends with > and not />, because the stream element stays open until
        // XMPPStreamEnder closes it.
        assertTrue(xml, xml.startsWith("<stream:stream xmlns:stream='http://etherx.jabber.org/streams' xmlns='jabber:server' "
                + "xmlns:db='jabber:server:dialback'>"));
        assertTrue(xml, xml.endsWith("</stream:stream>"));
        // Reading the output back checks escaping by round trip: the body with <, & and quotes
        // must come back unchanged.
        XMLReader r = XMLFactory.createXMLReader(new ByteArrayInputStream(out.toByteArray()));
        // Skips one event so that the next one is the message start element.
        r.nextEvent();
        XMPPMessage back = new XMPPMessage();
        back.readFromStream((StartElement) r.nextEvent(), r);
        assertEquals("a<b & 'c'", back.getMessage());
        assertEquals("u@xmpp.test", back.getTo());
    }

    /** An empty thread and the text of a SASL success are read to their end, so what follows them is read whole. */
    @Test(timeout = 5000)
    public void emptyThreadAndSuccessDataEndWhereTheirElementsEnd() throws Exception {
        // The message has an empty thread before its body, and the success element is followed by
        // a sibling that must stay readable.
        XMLReader r = XMLFactory.createXMLReader(new ByteArrayInputStream(("<stream:stream xmlns:stream='http://etherx.jabber.org/streams' "
                + "xmlns='jabber:server'><message><thread/><body>hi</body></message>"
                + "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>ZGF0YQ==</success><next/>").getBytes(StandardCharsets.UTF_8)));
        r.nextEvent();
        XMPPMessage msg = new XMPPMessage();
        msg.readFromStream((StartElement) r.nextEvent(), r);
        assertEquals("hi", msg.getMessage());
        // Success must consume its text and its end tag; next being the following event shows
        // nothing was left over or read past.
        new Success().readFromStream((StartElement) r.nextEvent(), r);
        assertEquals("next", ((StartElement) r.nextEvent()).getName().getLocalPart());
    }

    @Test
    public void dialbackKeyIsBoundToStreamAndDomains() {
        // A key validates only with the same four values; changing the stream id or the second
        // domain must fail.
        String key = DialbackSessionUtil.generateKey("s1", "xmpp.test", "gw.test", "secretkey");
        assertTrue(DialbackSessionUtil.validateKey(key, "s1", "xmpp.test", "gw.test", "secretkey"));
        assertFalse(DialbackSessionUtil.validateKey(key, "s2", "xmpp.test", "gw.test", "secretkey"));
        assertFalse(DialbackSessionUtil.validateKey(key, "s1", "other.test", "gw.test", "secretkey"));
    }

    /** A peer that tries another mechanism than EXTERNAL gets a SASL failure that names its condition. */
    @Test(timeout = 10000)
    public void saslFailureNamesTheConditionOfAnotherMechanism() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single peer, which
        // connects on loopback.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket peer = new Socket("127.0.0.1", server.getLocalPort());
        // accept returns at once because the peer socket is already connected.
        ConnectionIn in = new ConnectionIn(server.accept());
        // The handler side opens a stream element first, so the peer's first element is the stream
        // header checked below.
        in.getWriter().writeStartElement("stream:stream");
        in.getWriter().writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
        in.getWriter().writeCharacters("");
        peer.getOutputStream().write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>AGFsaWNlAHNlY3JldA==</auth>"
                .getBytes(StandardCharsets.UTF_8));
        // The auth element is already waiting on the socket; performHandshake reads it and returns
        // false because the mechanism is not EXTERNAL.
        assertFalse(new SASLHandlerIn(in).performHandshake());
        XMLReader r = XMLFactory.createXMLReader(peer.getInputStream());
        XMLEvent e = r.nextEvent();
        // The peer's reader may or may not report a start document event, so one is skipped if
        // present.
        if (e.isStartDocument()) {
            e = r.nextEvent();
        }
        assertEquals(XMPPStream.QNAME, ((StartElement) e).getName());
        assertEquals("failure", ((StartElement) r.nextEvent()).getName().getLocalPart());
        // The condition is a child element in the SASL namespace that directly follows failure.
        assertEquals(new QName("urn:ietf:params:xml:ns:xmpp-sasl", "invalid-mechanism"), ((StartElement) r.nextEvent()).getName());
        peer.close();
        server.close();
    }

    /** A digest challenge with a quoted qop list and a base64 nonce ending in padding. */
    @Test
    public void digestChallengeKeepsQuotedListsAndPaddedValues() {
        // The nonce ends in == inside quotes and qop lists two values inside quotes, so a parser
        // that splits on every comma or every = would break both.
        ChallengeMessage challenge = new ChallengeMessage(
                "realm=\"xmpp.test\",nonce=\"OA6MG9tEQGm2hh==\",qop=\"auth,auth-int\",charset=utf-8,algorithm=md5-sess");
        assertEquals("md5-sess", challenge.getAlgorithm());
        // The response keeps realm and nonce quoted, writes qop unquoted and keeps charset; it
        // drops algorithm, which is available only through getAlgorithm.
        assertEquals("realm=\"xmpp.test\",nonce=\"OA6MG9tEQGm2hh==\",qop=auth,auth-int,charset=utf-8",
                new ResponseMessage(challenge).toString());
    }
}
