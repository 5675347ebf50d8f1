package com.ibm.rtc.gateway.xmpp.xml;

import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPNSContext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.xml.sax.SAXException;

/**
 * Writes an XML stream piece by piece, in UTF-8. A start tag stays open for attributes and
 * namespace declarations until content, another element or its end follows (writeCharacters("")
 * closes it without content). An element in a namespace that is not declared in scope gets its
 * declaration, with the prefix of the namespace context (the XMPP prefixes unless set otherwise),
 * or as the default namespace when the context has no prefix for it. The stream stays open when
 * the writer is closed, since it belongs to the socket.
 */
public class XMLWriter {

    private final OutputStream _out;
    /**
     * A null context has no prefixes, so each new namespace is declared as the default.
     */
    private NamespaceContext _context = XMPPNSContext.getInstance();
    /** Names of the open elements, outermost first. */
    private final List<String> _open = new ArrayList<String>();
    /** Prefix to namespace declared by each open element; "" is the default namespace. */
    private final List<Map<String, String>> _scopes = new ArrayList<Map<String, String>>();
    private StringBuilder _startTag;
    /**
     * The pending start tag is written as "/>" at the next write, and the element is popped then.
     */
    private boolean _emptyElement;
    private boolean _closed;

    XMLWriter(OutputStream out) {
        this._out = out;
    }

    public void setNamespaceContext(NamespaceContext context) {
        this._context = context;
    }

    public void writeStartDocument() throws SAXException {
        write("<?xml version='1.0'?>");
    }

    /** The name is written as given, with its prefix if it has one. */
    public void writeStartElement(String name) throws SAXException {
        closeStartTag();
        // The previous start tag is written first, so at most one tag is ever pending.
        _startTag = new StringBuilder("<").append(name);
        _open.add(name);
        _scopes.add(new HashMap<String, String>());
    }

    public void writeStartElement(String namespaceURI, String localName) throws SAXException {
        writeStartElement(localName);
        // This may rename the element just opened to "prefix:localName".
        nameInNamespace(namespaceURI, localName);
    }

    public void writeEmptyElement(String namespaceURI, String localName) throws SAXException {
        writeStartElement(namespaceURI, localName);
        _emptyElement = true;
    }

    /** Attributes named xmlns or xmlns:prefix declare namespaces; a null value writes nothing. */
    public void writeAttribute(String name, String value) throws SAXException {
        if (value == null) {
            return;
        }
        if (_startTag == null) {
            throw new SAXException("attribute " + name + " outside a start tag");
        }
        if (name.equals("xmlns") || name.startsWith("xmlns:")) {
            // "xmlns" (5 characters) is the default; "xmlns:p" gives "p".
            String prefix = name.length() == 5 ? "" : name.substring(6);
            // The same declaration twice on one element is skipped, since a repeated attribute
            // would not be well-formed. Only the current element is checked.
            if (value.equals(currentScope().get(prefix))) {
                return;
            }
            currentScope().put(prefix, value);
        }
        // Values are single-quoted; escaping in attribute mode covers both quote characters.
        _startTag.append(' ').append(name).append("='").append(escape(value, true)).append('\'');
    }

    public void writeNamespace(String prefix, String namespaceURI) throws SAXException {
        writeAttribute(prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix, namespaceURI);
    }

    public void writeDefaultNamespace(String namespaceURI) throws SAXException {
        writeAttribute("xmlns", namespaceURI);
    }

    /** Makes the namespace the default one of the current element, declaring it if its start tag is open. */
    public void setDefaultNamespace(String namespaceURI) throws SAXException {
        // The namespace is declared only while the start tag is open and has no default yet, and
        // only if the inherited default differs.
        if (_startTag != null && !currentScope().containsKey("")) {
            if (!namespaceURI.equals(lookup(""))) {
                writeDefaultNamespace(namespaceURI);
            }
        } else if (!_scopes.isEmpty()) {
            // Here it is only recorded, and nothing is written; nameInNamespace will then treat it
            // as already declared.
            currentScope().put("", namespaceURI);
        }
    }

    public void setNamespace(String namespaceURI) throws SAXException {
        setDefaultNamespace(namespaceURI);
    }

    /** Escapes the text; an empty text only closes the open start tag. */
    public void writeCharacters(String text) throws SAXException {
        closeStartTag();
        if (text != null) {
            write(escape(text, false));
        }
    }

    public void writeEndElement() throws SAXException {
        if (_open.isEmpty()) {
            throw new SAXException("no element to end");
        }
        // An element with nothing in it is written as "<x/>".
        if (_startTag != null && !_emptyElement) {
            write(_startTag.append("/>").toString());
            _startTag = null;
            _open.remove(_open.size() - 1);
            _scopes.remove(_scopes.size() - 1);
            return;
        }
        // With an empty element pending, closeStartTag writes and pops it. This call then ends the
        // element around it, so an empty element takes no writeEndElement of its own.
        closeStartTag();
        String name = _open.remove(_open.size() - 1);
        _scopes.remove(_scopes.size() - 1);
        write("</" + name + ">");
    }

    /** Ends every element still open, the stream element too. */
    public void writeEndDocument() throws SAXException {
        // Ends the stream element too, then sends everything out.
        while (!_open.isEmpty()) {
            writeEndElement();
        }
        flush();
    }

    public void flush() throws SAXException {
        try {
            _out.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /** Sends what is written; the stream itself is left open for its owner to close. */
    public void close() throws SAXException {
        // Only the first close flushes.
        if (!_closed) {
            _closed = true;
            flush();
        }
    }

    private void nameInNamespace(String namespaceURI, String localName) throws SAXException {
        // No namespace, or the default already in scope, leaves the name unprefixed.
        if (namespaceURI == null || namespaceURI.length() == 0 || namespaceURI.equals(lookup(""))) {
            return;
        }
        String prefix = null;
        for (int i = _scopes.size() - 1; i >= 0 && prefix == null; i--) {
            for (Map.Entry<String, String> e : _scopes.get(i).entrySet()) {
                // The lookup check skips a prefix that an inner element has rebound. If outer
                // binds p to A and inner binds p to B, p is not used for A.
                if (e.getValue().equals(namespaceURI) && e.getKey().length() > 0 && namespaceURI.equals(lookup(e.getKey()))) {
                    prefix = e.getKey();
                }
            }
        }
        boolean declare = prefix == null;
        if (declare && _context != null) {
            // The context prefix is used only when a new declaration is needed.
            prefix = _context.getPrefix(namespaceURI);
        }
        if (prefix == null || prefix.length() == 0) {
            writeDefaultNamespace(namespaceURI);
            return;
        }
        String name = prefix + ":" + localName;
        // The tag is rebuilt from the name alone. This holds only because it runs right after
        // writeStartElement, before any attribute is added.
        _open.set(_open.size() - 1, name);
        _startTag = new StringBuilder("<").append(name);
        if (declare) {
            writeNamespace(prefix, namespaceURI);
        }
    }

    private Map<String, String> currentScope() {
        return _scopes.get(_scopes.size() - 1);
    }

    private String lookup(String prefix) {
        for (int i = _scopes.size() - 1; i >= 0; i--) {
            String uri = _scopes.get(i).get(prefix);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }

    private void closeStartTag() throws SAXException {
        if (_startTag != null) {
            StringBuilder tag = _startTag;
            _startTag = null;
            if (_emptyElement) {
                _emptyElement = false;
                write(tag.append("/>").toString());
                _open.remove(_open.size() - 1);
                _scopes.remove(_scopes.size() - 1);
            } else {
                write(tag.append('>').toString());
            }
        }
    }

    /**
     * "a<b" gives "a&lt;b". Quotes are escaped only in attribute values. The same string comes
     * back when nothing needs escaping.
     */
    static String escape(String s, boolean attribute) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String rep = null;
            if (c == '<') {
                rep = "&lt;";
            } else if (c == '>') {
                rep = "&gt;";
            } else if (c == '&') {
                rep = "&amp;";
            } else if (attribute && c == '\'') {
                rep = "&apos;";
            } else if (attribute && c == '"') {
                rep = "&quot;";
            }
            if (rep != null && sb == null) {
                // The builder is made at the first character that needs escaping, with the run
                // before it copied in.
                sb = new StringBuilder(s.length() + 16).append(s, 0, i);
            }
            if (sb != null) {
                if (rep != null) {
                    sb.append(rep);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb == null ? s : sb.toString();
    }

    private void write(String s) throws SAXException {
        try {
            // Whether this reaches the socket at once depends on the buffering chosen in
            // XMLFactory.
            _out.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
