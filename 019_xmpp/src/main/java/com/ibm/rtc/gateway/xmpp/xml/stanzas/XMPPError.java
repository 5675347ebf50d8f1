/*
 * Models a stream-level error as one condition QName plus optional text, defaulting to
 * internal-server-error. The exception constructor derives the condition from the exception type.
 * readFromStream walks the children until the error end tag, keeping the text and any condition
 * element in the streams namespace. writeToStream emits the error element with the condition as an
 * empty child and the text after it, then flushes.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class XMPPError implements StanzaElement {
    public static final String CONNECTION_TIMEOUT = "connection-timeout";
    public static final String SYSTEM_SHUTDOWN = "system-shutdown";
    public static final String BAD_FORMAT = "bad-format";
    public static final String BAD_NS_PREFIX = "bad-namespace-prefix";
    public static final String CONFLICT = "conflict";
    public static final String HOST_GONE = "host-gone";
    public static final String HOST_UNKNOWN = "host-unknown";
    public static final String IMPRORER_ADDRESSING = "improper-addressing";
    public static final String INTERNAL_SERVER_ERROR = "internal-server-error";
    public static final String INVALID_FROM = "invalid-from";
    public static final String INVALID_ID = "invalid-id";
    public static final String NOT_AUTHORIZED = "not-authorized";
    public static final String INVALID_NAMESPACE = "invalid-namespace";
    public static final String INVALID_XML = "invalid-xml";
    public static final String POLICY_VIOLATION = "policy-violation";
    public static final String REMOTE_CONNECTION_FAILED = "remote-connection-failed";
    public static final String RESOURCE_CONSTRAINT = "resource-constraint";
    public static final String RESTRICTED_XML = "restricted-xml";
    public static final String SEE_OTHER_HOST = "see-other-host";
    public static final String UNDEFINED_CONDITION = "undefined-condition";
    public static final String UNSUPPORTED_ENCODING = "unsupported-encoding";
    public static final String UNSUPPORTED_STANZA_TYPE = "unsupported-stanza-type";
    public static final String UNSUPPORTED_VERSION = "unsupported-version";
    public static final String XML_NOT_WELL_FORMED = "xml-not-well-formed";
    public static final QName QNAME = new QName(XMPPNamespaces.STREAM, "error");
    /**
     * Default condition, kept whenever no other condition is set, read or derived.
     */
    private QName _errorDetailName = new QName(XMPPNamespaces.XMPP_STREAMS, INTERNAL_SERVER_ERROR);
    private String _text;

    public XMPPError() {
    }

    /**
     * Example: an IllegalArgumentException with the message host-unknown sets the condition
     * host-unknown in the streams namespace. A null message, or any exception type other than the
     * two checked, keeps internal-server-error. The message is used as given.
     */
    public XMPPError(Exception e) {
        if (e instanceof IllegalArgumentException) {
            if (e.getMessage() != null) {
                setErrorDetailName(new QName(XMPPNamespaces.XMPP_STREAMS, e.getMessage()));
            }
        } else if (e instanceof SAXException) {
            setErrorDetailName(new QName(XMPPNamespaces.XMPP_STREAMS, XML_NOT_WELL_FORMED));
        }
    }

    /**
     * Returns only the local part, so the namespace of the condition is not exposed here; the
     * result is null only after setErrorDetailName(null).
     */
    public String getErrorDetail() {
        if (this._errorDetailName != null) {
            return this._errorDetailName.getLocalPart();
        }
        return null;
    }

    public String getText() {
        return this._text;
    }

    public void setErrorDetailName(QName errorDetailName) {
        this._errorDetailName = errorDetailName;
    }

    public void setText(String text) {
        this._text = text;
    }

    @Override // com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement
    public void readFromStream(StartElement bindElem, XMLReader reader) throws SAXException {
        // Only null is rejected, with a message from rb; the start element's name is not compared
        // with QNAME.
        if (bindElem == null) {
            throw new IllegalArgumentException(rb.getString("err.null.startelement"));
        }
        boolean done = false;
        // Reads until an end element named QNAME; end tags of child elements are ignored.
        while (!done) {
            XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                StartElement se = (StartElement) event;
                QName detailName = ((StartElement) event).getName();
                // Text is matched by local name only, and before the namespace test, so a text
                // child in the streams namespace never becomes the condition.
                if (detailName.getLocalPart().equals("text")) {
                    XMLEvent event2 = reader.nextEvent();
                    StringBuffer buf = new StringBuffer();
                    // Joins consecutive character events. The first non-character event, normally
                    // the text end tag, is consumed here.
                    while (event2.isCharacters()) {
                        buf.append(((Characters) event2).getData());
                        event2 = reader.nextEvent();
                    }
                    // A later text element replaces an earlier one.
                    this._text = buf.toString();
                } else if (detailName.getNamespaceURI().equals(XMPPNamespaces.XMPP_STREAMS)) {
                    // When there are several condition children, the last one read wins.
                    this._errorDetailName = detailName;
                }
            } else if (event.isEndElement()) {
                done = ((EndElement) event).getName().equals(QNAME);
            }
        }
    }

    @Override // com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement
    public void writeToStream(XMLWriter writer) throws SAXException {
        // This URI is the same as XMPPNamespaces.STREAM. The condition keeps its own namespace,
        // and the optional text is written in the streams namespace.
        writer.writeStartElement("http://etherx.jabber.org/streams", "error");
        writer.writeEmptyElement(this._errorDetailName.getNamespaceURI(), this._errorDetailName.getLocalPart());
        if (this._text != null) {
            writer.writeStartElement(XMPPNamespaces.XMPP_STREAMS, "text");
            writer.writeCharacters(this._text);
            writer.writeEndElement();
        }
        writer.writeEndElement();
        writer.flush();
    }
}
