// Stand-in for a SIP servlet container: the javax.servlet.sip.SipServletMessage members, over a
// JAIN SIP message.
package stubs.sipcontainer;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipSession;
import javax.sip.InvalidArgumentException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;

import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import gov.nist.javax.sip.header.SIPHeader;

abstract class Msg {
	final SipContainer container;
	final Message message;
	final Sess session;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	/** Transport it came in on (upper case), null for messages made here. */
	String transport;

	Msg(SipContainer container, Message message, Sess session) {
		this.container = container;
		this.message = message;
		this.session = session;
	}

	static String value(Header h) {
		return h instanceof SIPHeader ? ((SIPHeader) h).getHeaderValue().trim() : h.toString().substring(h.getName().length() + 1).trim();
	}

	public String getHeader(String name) {
		Header h = message.getHeader(name);
		return h == null ? null : value(h);
	}

	public ListIterator<String> getHeaders(String name) {
		List<String> values = new ArrayList<String>();
		for (ListIterator<?> it = message.getHeaders(name); it.hasNext();) {
			values.add(value((Header) it.next()));
		}
		return values.listIterator();
	}

	/**
	 * No header name is refused here, nor in setHeader or removeHeader, whereas the real
	 * SipServletMessage throws IllegalArgumentException when an application adds, sets or removes
	 * a system header such as From, To, Call-ID, CSeq or Via.
	 */
	public void addHeader(String name, String value) {
		message.addHeader(header(name, value));
	}

	public void setHeader(String name, String value) {
		message.removeHeader(name);
		message.addHeader(header(name, value));
	}

	public void removeHeader(String name) {
		message.removeHeader(name);
	}

	private Header header(String name, String value) {
		try {
			return container.headers.createHeader(name, value);
		} catch (ParseException e) {
			// kept as it is written when the stack's parser does not accept the value
			ExtensionHeaderImpl h = new ExtensionHeaderImpl(name);
			h.setValue(value);
			return h;
		}
	}

	public Address getFrom() {
		FromHeader h = (FromHeader) message.getHeader(FromHeader.NAME);
		return Addr.wrap(h.getAddress(), h);
	}

	public Address getTo() {
		ToHeader h = (ToHeader) message.getHeader(ToHeader.NAME);
		return Addr.wrap(h.getAddress(), h);
	}

	public String getCallId() {
		return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
	}

	public String getMethod() {
		return ((CSeqHeader) message.getHeader(CSeqHeader.NAME)).getMethod();
	}

	public int getExpires() {
		ExpiresHeader h = message.getExpires();
		return h == null ? -1 : h.getExpires();
	}

	public void setExpires(int seconds) {
		try {
			message.setExpires(container.headers.createExpiresHeader(seconds));
		} catch (InvalidArgumentException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getContentType() {
		ContentTypeHeader h = (ContentTypeHeader) message.getHeader(ContentTypeHeader.NAME);
		return h == null ? null : value(h);
	}

	public void setContentType(String type) {
		setHeader(ContentTypeHeader.NAME, type);
	}

	public String getCharacterEncoding() {
		ContentTypeHeader h = (ContentTypeHeader) message.getHeader(ContentTypeHeader.NAME);
		return h == null ? null : h.getParameter("charset");
	}

	public byte[] getRawContent() {
		return message.getRawContent();
	}

	/** Text, XML and SDP bodies come as a String, others as bytes. */
	public Object getContent() throws UnsupportedEncodingException {
		byte[] raw = message.getRawContent();
		String type = getContentType();
		if (raw == null) {
			return null;
		}
		if (type != null && (type.startsWith("text/") || type.contains("xml") || type.contains("sdp"))) {
			String charset = getCharacterEncoding();
			return new String(raw, charset == null ? "UTF-8" : charset);
		}
		return raw;
	}

	public void setContent(Object content, String contentType) throws UnsupportedEncodingException {
		try {
			ContentTypeHeader type = (ContentTypeHeader) container.headers.createHeader(ContentTypeHeader.NAME, contentType);
			String charset = type.getParameter("charset");
			byte[] bytes = content instanceof byte[] ? (byte[]) content
					: content.toString().getBytes(charset == null ? "UTF-8" : charset);
			message.setContent(bytes, type);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public int getContentLength() {
		byte[] raw = message.getRawContent();
		return raw == null ? 0 : raw.length;
	}

	public String getTransport() {
		return transport;
	}

	public String getInitialTransport() {
		return transport;
	}

	public int getLocalPort() {
		return container.port;
	}

	public String getLocalAddr() {
		return container.host;
	}

	/**
	 * Reads the host of the top Via, which on a response received here is this container's own
	 * Via, whereas the real getRemoteAddr gives the IP address of the sender of the message.
	 */
	public String getRemoteAddr() {
		ViaHeader via = (ViaHeader) message.getHeader(ViaHeader.NAME);
		return via == null ? null : via.getHost();
	}

	public SipSession getSession() {
		return session.proxy;
	}

	public SipSession getSession(boolean create) {
		return session.proxy;
	}

	public SipApplicationSession getApplicationSession() {
		return session.app.proxy;
	}

	public SipApplicationSession getApplicationSession(boolean create) {
		return session.app.proxy;
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * A null name or value is stored as given, where the real setAttribute throws
	 * NullPointerException.
	 */
	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public synchronized void removeAttribute(String name) {
		attributes.remove(name);
	}

	public synchronized Enumeration<String> getAttributeNames() {
		return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
	}

	public boolean isSecure() {
		return "TLS".equalsIgnoreCase(transport);
	}

	@Override
	public String toString() {
		return message.toString();
	}
}
