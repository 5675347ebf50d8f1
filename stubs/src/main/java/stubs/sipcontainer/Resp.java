// Stand-in for a SIP servlet container: javax.servlet.sip.SipServletResponse over a JAIN SIP
// response, tied to the request it answers.
package stubs.sipcontainer;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.sip.message.Response;

final class Resp extends Msg {
	final SipServletResponse proxy = Wrap.make(SipServletResponse.class, this);
	final Response response;
	final Req request;
	private boolean sent;

	Resp(Req request, Response response) {
		super(request.container, response, request.session);
		this.request = request;
		this.response = response;
	}

	public int getStatus() {
		return response.getStatusCode();
	}

	public void setStatus(int status) {
		setStatus(status, null);
	}

	public void setStatus(int status, String reason) {
		try {
			response.setStatusCode(status);
			if (reason != null) {
				response.setReasonPhrase(reason);
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getReasonPhrase() {
		return response.getReasonPhrase();
	}

	public SipServletRequest getRequest() {
		return request.proxy;
	}

	public boolean isBranchResponse() {
		return false;
	}

	/** The ACK for a 2xx to an INVITE this side sent. */
	public SipServletRequest createAck() {
		// Nothing stops a second ACK here, unlike the real createAck, which throws
		// IllegalStateException once an ACK has already been generated.
		if (!"INVITE".equals(getMethod()) || getStatus() < 200 || getStatus() >= 300 || request.clientTransaction == null) {
			throw new IllegalStateException("no ACK for " + getStatus() + " " + getMethod());
		}
		return container.createAck(this).proxy;
	}

	public void send() throws IOException {
		if (sent || request.serverTransaction == null) {
			throw new IllegalStateException("response already sent or received: " + getStatus());
		}
		container.send(this);
		sent = true;
	}
}
