package com.ibm.rtc.gateway.xmpp.xml;

import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndDocument;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartDocument;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads an XML stream that never ends, such as an XMPP stream on a socket, one event at a time.
 * Bytes are read only when the next event is not complete in what has been read so far, so nothing
 * past the last element asked for is taken from the socket before the peer sends it (the TLS
 * handshake after a proceed element stays on the socket). Text made only of white space is
 * skipped; a new stream header starts the namespace scopes afresh.
 */
public class XMLReader {

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
    private static final String STREAM_NS = "http://etherx.jabber.org/streams";

    private final InputStream _in;
    /**
     * Grows by doubling in fill() when a single token fills it, so markup longer than 8192 bytes
     * still fits.
     */
    private byte[] _buf = new byte[8192];
    /**
     * Bytes from _pos up to _limit have been read but not yet parsed.
     */
    private int _pos;
    private int _limit;
    private boolean _eof;
    private boolean _ended;
    private boolean _closed;
    /**
     * Holds the end event of an empty element, which must come out before anything more is read.
     */
    private final LinkedList<XMLEvent> _queue = new LinkedList<XMLEvent>();
    /** One map of prefix to namespace per open element, outermost first; "" is the default. */
    private final List<Map<String, String>> _scopes = new ArrayList<Map<String, String>>();
    /**
     * Kept in step with _scopes: both get one entry per open element and lose it together.
     */
    private final List<QName> _open = new ArrayList<QName>();
    /**
     * Set when the outermost element ends, so the next call gives EndDocument without reading from
     * the socket.
     */
    private boolean _rootClosed;

    XMLReader(InputStream in) {
        this._in = in;
    }

    /**
     * False once the end of the document has been returned, the peer closed the stream or the
     * reader was closed; it never blocks.
     */
    public boolean hasNext() {
        // The end of input is not checked here; it stays true until nextEvent has returned the
        // EndDocument.
        return !_ended && !_closed;
    }

    /**
     * Blocks until the next event has arrived. The end of the input, or the end of the outermost
     * element, gives an EndDocument; asking again after that throws.
     */
    public XMLEvent nextEvent() throws SAXException {
        if (!_queue.isEmpty()) {
            return _queue.removeFirst();
        }
        if (_ended || _closed) {
            throw new SAXException("end of stream");
        }
        // readEvent gives null for white space, comments and processing instructions, so reading
        // goes on until a real event.
        while (true) {
            XMLEvent e = readEvent();
            if (e != null) {
                return e;
            }
        }
    }

    /** True when the namespace is declared by an element that is still open. */
    public boolean hasNamespaceDeclaration(String namespaceURI) {
        for (Map<String, String> scope : _scopes) {
            // Any prefix counts, the default namespace too.
            if (scope.containsValue(namespaceURI)) {
                return true;
            }
        }
        return false;
    }

    /** Ends the reading; the input stream stays open, since it belongs to the socket. */
    public void close() {
        _closed = true;
        _queue.clear();
    }

    private XMLEvent endDocument() {
        _ended = true;
        return new EndDocument();
    }

    /** One token: returns its event, or null for a token that gives none. */
    private XMLEvent readEvent() throws SAXException {
        if (_rootClosed) {
            return endDocument();
        }
        // If the input ends between tokens, the document ends, even with elements still open.
        if (!ensure(1)) {
            return endDocument();
        }
        if (_buf[_pos] != '<') {
            // Text is returned only once the following '<' has arrived, so text split across reads
            // comes as one event. Text with no '<' before the input ends is dropped.
            int lt = indexOf((byte) '<', _pos);
            while (lt < 0) {
                if (!fill()) {
                    return endDocument();
                }
                lt = indexOf((byte) '<', _pos);
            }
            // The cut is at '<', an ASCII byte that is never part of a multi-byte UTF-8 sequence,
            // so no character is split.
            String text = new String(_buf, _pos, lt - _pos, StandardCharsets.UTF_8);
            _pos = lt;
            // This applies inside elements too: a body of only spaces gives no Characters.
            if (text.trim().length() == 0) {
                return null;
            }
            return new Characters(unescape(text));
        }
        int end = endOfMarkup();
        String tag = new String(_buf, _pos, end - _pos, StandardCharsets.UTF_8);
        _pos = end;
        if (tag.startsWith("<?")) {
            // Only the XML declaration counts; other processing instructions, such as
            // "<?xml-stylesheet", are skipped.
            if (tag.startsWith("<?xml ") || tag.startsWith("<?xml?")) {
                _scopes.clear();
                _open.clear();
                return new StartDocument();
            }
            return null;
        }
        if (tag.startsWith("<!--")) {
            return null;
        }
        if (tag.startsWith("<![CDATA[")) {
            // Strips the 9 characters of "<![CDATA[" and the 3 of "]]>", without unescaping:
            // "<![CDATA[a&b]]>" gives "a&b".
            return new Characters(tag.substring(9, tag.length() - 3));
        }
        // Any other "<!" markup, such as a DOCTYPE, is refused.
        if (tag.startsWith("<!")) {
            throw new SAXException("restricted-xml: " + tag);
        }
        if (tag.startsWith("</")) {
            // "</a:b >" gives "a:b".
            return endElement(tag.substring(2, tag.length() - 1).trim());
        }
        return startElement(tag);
    }

    private XMLEvent endElement(String name) throws SAXException {
        if (_open.isEmpty()) {
            throw new SAXException("end tag without start: " + name);
        }
        QName qname = _open.remove(_open.size() - 1);
        _scopes.remove(_scopes.size() - 1);
        String expected = qname.getPrefix().length() > 0 ? qname.getPrefix() + ":" + qname.getLocalPart() : qname.getLocalPart();
        // Names are compared as written, prefix included: <a:x> must end with </a:x>, even if
        // another prefix maps to the same namespace.
        if (!expected.equals(name)) {
            throw new SAXException("end tag " + name + " does not match " + expected);
        }
        // In XMPP the outermost element is the stream, so </stream:stream> ends the document.
        _rootClosed = _open.isEmpty();
        EndElement e = new EndElement();
        e.setName(qname);
        return e;
    }

    private XMLEvent startElement(String tag) throws SAXException {
        boolean empty = tag.endsWith("/>");
        // "<a b='1'/>" gives the body "a b='1'".
        String body = tag.substring(1, tag.length() - (empty ? 2 : 1));
        int i = 0;
        int n = body.length();
        while (i < n && !Character.isWhitespace(body.charAt(i))) {
            i++;
        }
        String name = body.substring(0, i);
        List<String[]> attrs = new ArrayList<String[]>();
        Map<String, String> declared = new HashMap<String, String>();
        while (true) {
            while (i < n && Character.isWhitespace(body.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            int eq = body.indexOf('=', i);
            if (eq < 0) {
                throw new SAXException("bad attribute in " + tag);
            }
            // Trimmed, so "a = '1'" is read like "a='1'".
            String attName = body.substring(i, eq).trim();
            i = eq + 1;
            while (i < n && Character.isWhitespace(body.charAt(i))) {
                i++;
            }
            if (i >= n || (body.charAt(i) != '"' && body.charAt(i) != '\'')) {
                throw new SAXException("unquoted attribute in " + tag);
            }
            // The value ends at the same quote it opened with, so it may hold the other kind.
            int close = body.indexOf(body.charAt(i), i + 1);
            if (close < 0) {
                throw new SAXException("bad attribute in " + tag);
            }
            String value = unescape(body.substring(i + 1, close));
            i = close + 1;
            // Namespace declarations go only into the scope, not into the attributes.
            if (attName.equals("xmlns")) {
                declared.put("", value);
            } else if (attName.startsWith("xmlns:")) {
                declared.put(attName.substring(6), value);
            } else {
                attrs.add(new String[] {attName, value});
            }
        }
        // && binds before ||. "stream:stream" always starts afresh; any other "x:stream" does so
        // only when this same tag binds x to the streams namespace.
        if (name.equals("stream:stream") || name.endsWith(":stream") && STREAM_NS.equals(declared.get(prefixOf(name)))) {
            // a new stream header (after STARTTLS or SASL) begins a new document
            _scopes.clear();
            _open.clear();
        }
        // Added before names are resolved, so the element's own declarations apply to its name and
        // attributes.
        _scopes.add(declared);
        Map<String, String> inScope = new HashMap<String, String>();
        // Merged outermost first, so an inner declaration of a prefix overrides an outer one.
        for (Map<String, String> scope : _scopes) {
            inScope.putAll(scope);
        }
        String prefix = prefixOf(name);
        // With no colon, indexOf gives -1, and the local part is the whole name.
        QName qname = new QName(uriOf(inScope, prefix), name.substring(name.indexOf(':') + 1), prefix);
        AttributesImpl attributes = new AttributesImpl();
        for (String[] a : attrs) {
            String attPrefix = prefixOf(a[0]);
            // An attribute without a prefix is in no namespace, not in the default one.
            String uri = attPrefix.length() == 0 ? "" : uriOf(inScope, attPrefix);
            attributes.addAttribute(uri, a[0].substring(a[0].indexOf(':') + 1), a[0], "CDATA", a[1]);
        }
        StartElement e = new StartElement();
        e.setName(qname);
        e.setAttributes(attributes);
        e.setPrefixMap(inScope);
        _open.add(qname);
        if (empty) {
            // This pops the element at once, and for an empty root it also ends the document; the
            // end event is queued.
            _queue.add(endElement(name));
        }
        return e;
    }

    private static String prefixOf(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? "" : name.substring(0, colon);
    }

    private static String uriOf(Map<String, String> inScope, String prefix) throws SAXException {
        // The xml prefix is bound without any declaration.
        if (prefix.equals("xml")) {
            return XML_NS;
        }
        String uri = inScope.get(prefix);
        if (uri == null) {
            // An unknown prefix is an error; no prefix and no default namespace give "".
            if (prefix.length() > 0) {
                throw new SAXException("bad-namespace-prefix: " + prefix);
            }
            uri = "";
        }
        return uri;
    }

    /** Replaces the predefined entities and character references. */
    static String unescape(String s) throws SAXException {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int from = 0;
        while (amp >= 0) {
            sb.append(s, from, amp);
            int semi = s.indexOf(';', amp);
            if (semi < 0) {
                throw new SAXException("bad entity in " + s);
            }
            String ent = s.substring(amp + 1, semi);
            if (ent.equals("lt")) {
                sb.append('<');
            } else if (ent.equals("gt")) {
                sb.append('>');
            } else if (ent.equals("amp")) {
                sb.append('&');
            } else if (ent.equals("quot")) {
                sb.append('"');
            } else if (ent.equals("apos")) {
                sb.append('\'');
            } else if (ent.startsWith("#x")) {
                // "&#x41;" and "&#65;" both give 'A'. Digits that do not parse raise
                // NumberFormatException, not SAXException.
                sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
            } else if (ent.startsWith("#")) {
                sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
            } else {
                throw new SAXException("undefined entity &" + ent + ";");
            }
            from = semi + 1;
            amp = s.indexOf('&', from);
        }
        sb.append(s, from, s.length());
        return sb.toString();
    }

    /** Position just after the markup that starts at _pos, reading more until it is complete. */
    private int endOfMarkup() throws SAXException {
        String close = null;
        // Comments and CDATA end only at their own closing sequence, so a '>' inside them does not
        // end the token.
        if (ensure(2) && _buf[_pos + 1] == '!') {
            if (ensure(4) && _buf[_pos + 2] == '-' && _buf[_pos + 3] == '-') {
                close = "-->";
            } else if (ensure(9) && new String(_buf, _pos, 9, StandardCharsets.US_ASCII).equals("<![CDATA[")) {
                close = "]]>";
            }
        }
        // Starts after the '<' at _pos.
        int off = 1;
        char quote = 0;
        while (true) {
            // fill() may move the bytes to the front and swap the array, but _pos and _buf are
            // read again, so the offset stays valid.
            while (_pos + off >= _limit) {
                if (!fill()) {
                    throw new SAXException("stream ended inside markup");
                }
            }
            byte b = _buf[_pos + off++];
            if (close != null) {
                // Matches only when the last three bytes before this '>' are the closing sequence.
                // off >= 6 keeps the "--" of "<!--" from also closing it, so "<!-->" is not a
                // whole comment.
                if (b == '>' && off >= 6 && find(close, _pos + off - 3) == _pos + off) {
                    return _pos + off;
                }
            } else if (quote != 0) {
                if (b == quote) {
                    quote = 0;
                }
            } else if (b == '"' || b == '\'') {
                quote = (char) b;
            } else if (b == '>') {
                return _pos + off;
            }
        }
    }

    /** Position after the first match of s at or after from, or -1. */
    private int find(String s, int from) {
        outer:
        for (int i = from; i + s.length() <= _limit; i++) {
            for (int j = 0; j < s.length(); j++) {
                if (_buf[i + j] != s.charAt(j)) {
                    continue outer;
                }
            }
            return i + s.length();
        }
        return -1;
    }

    private int indexOf(byte b, int from) {
        for (int i = from; i < _limit; i++) {
            if (_buf[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private boolean ensure(int count) throws SAXException {
        while (_limit - _pos < count) {
            if (!fill()) {
                return false;
            }
        }
        return true;
    }

    /** Reads what the peer has sent, blocking until something comes; false at the end of input. */
    private boolean fill() throws SAXException {
        if (_eof || _closed) {
            return false;
        }
        if (_pos > 0) {
            // Unparsed bytes move to the front first. The array doubles only if one token still
            // fills it all.
            System.arraycopy(_buf, _pos, _buf, 0, _limit - _pos);
            _limit -= _pos;
            _pos = 0;
        }
        if (_limit == _buf.length) {
            byte[] bigger = new byte[_buf.length * 2];
            System.arraycopy(_buf, 0, bigger, 0, _limit);
            _buf = bigger;
        }
        int n;
        try {
            // Blocks until at least one byte comes; it may return fewer than asked.
            n = _in.read(_buf, _limit, _buf.length - _limit);
        } catch (IOException e) {
            // A read that fails after close() counts as end of input, not as an error.
            if (_closed) {
                return false;
            }
            throw new SAXException(e);
        }
        if (n < 0) {
            _eof = true;
            return false;
        }
        _limit += n;
        return true;
    }
}
