// Stand-in for a SIP servlet container: javax.servlet.sip.SipSession, the dialog state (Call-ID,
// tags, CSeq, remote target) that in-dialog requests are built from, plus attributes.
package stubs.sipcontainer;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipSessionEvent;
import javax.servlet.sip.SipSessionListener;

final class Sess {
	final SipContainer container;
	final AppSess app;
	final SipSession proxy = Wrap.make(SipSession.class, this);
	private final String id = UUID.randomUUID().toString();
	private final long created = System.currentTimeMillis();
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	final String callId;
	final String localTag;
	final javax.sip.address.Address localParty;
	javax.sip.address.Address remoteParty;
	String remoteTag;
	javax.sip.address.URI remoteTarget;
	long localCSeq;
	/** An INVITE received here and not yet answered finally, for CANCEL. */
	Req pendingInvite;
	volatile SipSession.State state = SipSession.State.INITIAL;
	private volatile boolean valid = true;

	Sess(AppSess app, String callId, String localTag, javax.sip.address.Address localParty,
			javax.sip.address.Address remoteParty, String remoteTag) {
		this.container = app.container;
		this.app = app;
		this.callId = callId;
		this.localTag = localTag;
		this.localParty = localParty;
		this.remoteParty = remoteParty;
		this.remoteTag = remoteTag;
		synchronized (app) {
			app.sessions.add(this);
		}
		container.sessions.put(key(callId, localTag), this);
		for (SipSessionListener l : container.listeners(SipSessionListener.class)) {
			l.sessionCreated(new SipSessionEvent(proxy));
		}
	}

	static String key(String callId, String localTag) {
		return callId + "|" + localTag;
	}

	private void check() {
		if (!valid) {
			throw new IllegalStateException("SIP session " + id + " is invalid");
		}
	}

	public String getId() {
		return id;
	}

	public String getCallId() {
		return callId;
	}

	public long getCreationTime() {
		return created;
	}

	public boolean isValid() {
		return valid;
	}

	public SipSession.State getState() {
		return state;
	}

	public SipApplicationSession getApplicationSession() {
		return app.proxy;
	}

	public Address getLocalParty() {
		return Addr.wrap(localParty, null);
	}

	public Address getRemoteParty() {
		return Addr.wrap(remoteParty, null);
	}

	public synchronized Object getAttribute(String name) {
		check();
		return attributes.get(name);
	}

	public synchronized void setAttribute(String name, Object value) {
		check();
		attributes.put(name, value);
	}

	public synchronized void removeAttribute(String name) {
		check();
		attributes.remove(name);
	}

	public synchronized Enumeration<String> getAttributeNames() {
		check();
		return Collections.enumeration(new java.util.ArrayList<String>(attributes.keySet()));
	}

	/** A request in this session's dialog, or a new transaction with the same parties. */
	public SipServletRequest createRequest(String method) {
		// ACK and CANCEL pass here, though the real SipSession.createRequest throws
		// IllegalArgumentException for them; and no Route headers are built from the dialog's
		// Record-Route set, which a real container adds to in-dialog requests.
		check();
		if (state == SipSession.State.TERMINATED) {
			throw new IllegalStateException("SIP session " + id + " is terminated");
		}
		long cseq;
		synchronized (this) {
			cseq = ++localCSeq;
		}
		javax.sip.address.URI target = remoteTarget != null ? remoteTarget : remoteParty.getURI();
		return new Req(this, container.newRequest(method, target, callId, cseq, localParty, localTag, remoteParty,
				remoteTag), null).proxy;
	}

	public void invalidate() {
		check();
		state = SipSession.State.TERMINATED;
		container.sessions.remove(key(callId, localTag));
		for (SipSessionListener l : container.listeners(SipSessionListener.class)) {
			try {
				l.sessionDestroyed(new SipSessionEvent(proxy));
			} catch (RuntimeException e) {
				container.log("sessionDestroyed", e);
			}
		}
		valid = false;
		synchronized (app) {
			app.sessions.remove(this);
		}
	}

	@Override
	public String toString() {
		return "SipSession[" + id + " " + callId + "]";
	}
}
