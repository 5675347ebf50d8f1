// Stand-in for a SIP servlet container: javax.servlet.sip.SipURI over a JAIN SIP URI.
package stubs.sipcontainer;

import java.text.ParseException;

import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * Wraps a JAIN SIP URI as a javax.servlet.sip.SipURI proxy through Wrap, and Wrap.impl unwraps it.
 * None of the setters checks whether the URI is immutable, unlike the SIP Servlet API, whose
 * SipURI setters throw IllegalStateException for an immutable URI.
 */
final class Uri {
	final javax.sip.address.SipURI uri;

	private Uri(javax.sip.address.SipURI uri) {
		this.uri = uri;
	}

	static SipURI wrap(javax.sip.address.URI uri) {
		return uri == null ? null : Wrap.make(SipURI.class, new Uri((javax.sip.address.SipURI) uri));
	}

	static javax.sip.address.URI of(URI uri) {
		return ((Uri) Wrap.impl(uri)).uri;
	}

	public URI clone() {
		return wrap((javax.sip.address.URI) uri.clone());
	}

	public String getScheme() {
		return uri.getScheme();
	}

	public boolean isSipURI() {
		return true;
	}

	public String getUser() {
		return uri.getUser();
	}

	public void setUser(String user) {
		try {
			uri.setUser(user);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getHost() {
		return uri.getHost();
	}

	public void setHost(String host) {
		try {
			uri.setHost(host);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public int getPort() {
		return uri.getPort();
	}

	public void setPort(int port) {
		uri.setPort(port);
	}

	public boolean isSecure() {
		return uri.isSecure();
	}

	public void setSecure(boolean secure) {
		uri.setSecure(secure);
	}

	public String getTransportParam() {
		return uri.getTransportParam();
	}

	public void setTransportParam(String transport) {
		try {
			uri.setTransportParam(transport);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public boolean getLrParam() {
		return uri.hasLrParam();
	}

	public void setLrParam(boolean lr) {
		if (lr) {
			uri.setLrParam();
		} else {
			uri.removeParameter("lr");
		}
	}

	public String getParameter(String name) {
		return uri.getParameter(name);
	}

	public void setParameter(String name, String value) {
		try {
			uri.setParameter(name, value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getHeader(String name) {
		return uri.getHeader(name);
	}

	public void setHeader(String name, String value) {
		try {
			uri.setHeader(name, value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Uri && uri.equals(((Uri) o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
