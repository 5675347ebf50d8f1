// Stand-in for a SIP servlet container: javax.servlet.sip.SipApplicationSession, an attribute map
// with its SIP sessions and an expiry timer that fires sessionExpired and then invalidates.
package stubs.sipcontainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipSession;

final class AppSess {
	final SipContainer container;
	final SipApplicationSession proxy = Wrap.make(SipApplicationSession.class, this);
	private final String id = UUID.randomUUID().toString();
	private final long created = System.currentTimeMillis();
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	final List<Sess> sessions = new ArrayList<Sess>();
	private volatile boolean valid = true;
	private boolean invalidating;
	private long expirationTime;
	private ScheduledFuture<?> timer;

	AppSess(SipContainer container) {
		this.container = container;
		setExpires(container.sessionTimeout);
		for (SipApplicationSessionListener l : container.listeners(SipApplicationSessionListener.class)) {
			l.sessionCreated(new SipApplicationSessionEvent(proxy));
		}
	}

	private void check() {
		if (!valid) {
			throw new IllegalStateException("application session " + id + " is invalid");
		}
	}

	public String getId() {
		return id;
	}

	public long getCreationTime() {
		return created;
	}

	public boolean isValid() {
		return valid;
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

	public synchronized Iterator<String> getAttributeNames() {
		check();
		return new ArrayList<String>(attributes.keySet()).iterator();
	}

	public synchronized Iterator<?> getSessions() {
		check();
		List<SipSession> list = new ArrayList<SipSession>();
		for (Sess s : sessions) {
			list.add(s.proxy);
		}
		return list.iterator();
	}

	public Iterator<?> getSessions(String protocol) {
		// The protocol argument is ignored, so every SIP session is returned whatever is asked
		// for, unlike the SIP servlet API, which returns only the sessions of the named protocol
		// and throws IllegalArgumentException for a protocol it does not know.
		return getSessions();
	}

	public SipSession getSipSession(String sessionId) {
		for (Sess s : new ArrayList<Sess>(sessions)) {
			if (s.getId().equals(sessionId)) {
				return s.proxy;
			}
		}
		return null;
	}

	public synchronized long getExpirationTime() {
		check();
		return expirationTime;
	}

	/** Minutes from now; zero or less never expires. Returns the minutes granted. */
	public synchronized int setExpires(int minutes) {
		check();
		if (timer != null) {
			timer.cancel(false);
			timer = null;
		}
		if (minutes <= 0) {
			expirationTime = 0;
			return Integer.MAX_VALUE;
		}
		long delay = minutes * container.minuteMillis;
		expirationTime = System.currentTimeMillis() + delay;
		timer = container.timers.schedule(new Runnable() {
			public void run() {
				expire();
			}
		}, delay, TimeUnit.MILLISECONDS);
		return minutes;
	}

	private void expire() {
		if (!valid) {
			return;
		}
		for (SipApplicationSessionListener l : container.listeners(SipApplicationSessionListener.class)) {
			try {
				l.sessionExpired(new SipApplicationSessionEvent(proxy));
			} catch (RuntimeException e) {
				container.log("sessionExpired", e);
			}
		}
		synchronized (this) {
			// a listener may have extended the session
			if (!valid || (expirationTime != 0 && expirationTime > System.currentTimeMillis())) {
				return;
			}
		}
		invalidate();
	}

	public void invalidate() {
		synchronized (this) {
			check();
			if (invalidating) {
				throw new IllegalStateException("application session " + id + " is being invalidated");
			}
			invalidating = true;
			if (timer != null) {
				timer.cancel(false);
			}
		}
		for (Sess s : new ArrayList<Sess>(sessions)) {
			if (s.isValid()) {
				s.invalidate();
			}
		}
		for (SipApplicationSessionListener l : container.listeners(SipApplicationSessionListener.class)) {
			try {
				l.sessionDestroyed(new SipApplicationSessionEvent(proxy));
			} catch (RuntimeException e) {
				container.log("sessionDestroyed", e);
			}
		}
		valid = false;
		container.appSessions.remove(id);
	}

	@Override
	public String toString() {
		return "SipApplicationSession[" + id + "]";
	}
}
