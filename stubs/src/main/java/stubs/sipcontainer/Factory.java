// Stand-in for a SIP servlet container: javax.servlet.sip.SipFactory, making application
// sessions, URIs and requests that open a new SIP session.
package stubs.sipcontainer;

import java.text.ParseException;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

final class Factory {
	final SipContainer container;
	final SipFactory proxy = Wrap.make(SipFactory.class, this);

	Factory(SipContainer container) {
		this.container = container;
	}

	public SipApplicationSession createApplicationSession() {
		return container.newAppSession().proxy;
	}

	public SipURI createSipURI(String user, String host) {
		try {
			return Uri.wrap(container.addresses.createSipURI(user, host));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public URI createURI(String uri) throws ServletParseException {
		try {
			return Uri.wrap(container.addresses.createURI(uri));
		} catch (ParseException e) {
			throw new ServletParseException(e.getMessage());
		} catch (ClassCastException e) {
			throw new ServletParseException("not a SIP URI: " + uri);
		}
	}

	public Address createAddress(URI uri) {
		return Addr.wrap(container.addresses.createAddress((javax.sip.address.URI) Uri.of(uri).clone()), null);
	}

	public Address createAddress(String address) throws ServletParseException {
		try {
			return Addr.wrap(container.addresses.createAddress(address), null);
		} catch (ParseException e) {
			throw new ServletParseException(e.getMessage());
		}
	}

	public SipServletRequest createRequest(SipApplicationSession app, String method, URI from, URI to) {
		return request(app, method, (javax.sip.address.URI) Uri.of(from).clone(), (javax.sip.address.URI) Uri.of(to).clone());
	}

	/**
	 * Only the URIs of the two addresses are used, so display names and header parameters given in
	 * from and to are dropped; the real SipFactory.createRequest puts the given addresses
	 * themselves into the From and To headers.
	 */
	public SipServletRequest createRequest(SipApplicationSession app, String method, Address from, Address to) {
		return createRequest(app, method, from.getURI(), to.getURI());
	}

	public SipServletRequest createRequest(SipApplicationSession app, String method, String from, String to)
			throws ServletParseException {
		return createRequest(app, method, createAddress(from), createAddress(to));
	}

	private SipServletRequest request(SipApplicationSession app, String method, javax.sip.address.URI from,
			javax.sip.address.URI to) {
		if ("ACK".equals(method) || "CANCEL".equals(method)) {
			throw new IllegalArgumentException("method not allowed here: " + method);
		}
		AppSess appSession = (AppSess) Wrap.impl(app);
		String callId = container.provider.getNewCallId().getCallId();
		Sess session = new Sess(appSession, callId, SipContainer.newTag(), container.addresses.createAddress(from),
				container.addresses.createAddress(to), null);
		session.localCSeq = 1;
		return new Req(session, container.newRequest(method, to, callId, 1, session.localParty, session.localTag,
				session.remoteParty, null), null).proxy;
	}
}
