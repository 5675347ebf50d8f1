// Stand-in for a SIP servlet container: javax.servlet.sip.SipServletRequest over a JAIN SIP
// request; incoming ones carry their server transaction, sent ones their client transaction.
package stubs.sipcontainer;

import java.io.IOException;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;
import javax.sip.ClientTransaction;
import javax.sip.ServerTransaction;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

final class Req extends Msg {
	final SipServletRequest proxy = Wrap.make(SipServletRequest.class, this);
	final Request request;
	final ServerTransaction serverTransaction;
	ClientTransaction clientTransaction;
	boolean sent;

	Req(Sess session, Request request, ServerTransaction serverTransaction) {
		super(session.container, request, session);
		this.request = request;
		this.serverTransaction = serverTransaction;
	}

	@Override
	public String getMethod() {
		return request.getMethod();
	}

	public SipServletResponse createResponse(int status) {
		return createResponse(status, null);
	}

	/**
	 * Responses can still be made after a final one was sent, while the real createResponse throws
	 * IllegalStateException once a final response has been sent.
	 */
	public SipServletResponse createResponse(int status, String reason) {
		if (serverTransaction == null) {
			throw new IllegalStateException("not an incoming request with a transaction: " + getMethod());
		}
		return container.createResponse(this, status, reason).proxy;
	}

	public boolean isInitial() {
		return ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() == null;
	}

	public URI getRequestURI() {
		return Uri.wrap(request.getRequestURI());
	}

	public void setRequestURI(URI uri) {
		request.setRequestURI((javax.sip.address.URI) Uri.of(uri).clone());
	}

	public void pushRoute(SipURI uri) {
		javax.sip.address.SipURI route = (javax.sip.address.SipURI) Uri.of(uri).clone();
		route.setLrParam();
		try {
			request.addFirst(container.headers.createRouteHeader(container.addresses.createAddress(route)));
		} catch (javax.sip.SipException e) {
			throw new IllegalStateException(e);
		}
	}

	public void pushRoute(Address address) {
		pushRoute((SipURI) address.getURI());
	}

	public int getMaxForwards() {
		MaxForwardsHeader h = (MaxForwardsHeader) request.getHeader(MaxForwardsHeader.NAME);
		return h == null ? -1 : h.getMaxForwards();
	}

	public void send() throws IOException {
		if (sent || serverTransaction != null) {
			throw new IllegalStateException("request already sent or received: " + getMethod());
		}
		if (!session.isValid()) {
			throw new IllegalStateException("SIP session is invalid");
		}
		container.send(this);
		sent = true;
	}
}
