package com.ibm.rtc.meetings.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.swt.widgets.Shell;

/**
 * Finds the session of the room window a widget is in. sessionAvailable is called at once when
 * the window already has its session, otherwise as soon as the session is bound to it.
 */
public class SessionAdapter {

	/**
	 * Weak keys let a shell's entries go once the shell is no longer referenced.
	 */
	private static final Map<Shell, Session> SESSIONS = new WeakHashMap<Shell, Session>();
	private static final Map<Shell, List<SessionAdapter>> WAITING = new WeakHashMap<Shell, List<SessionAdapter>>();

	public SessionAdapter() {
	}

	public void init(Shell shell) {
		Session session;
		// The monitor of SESSIONS guards both maps.
		synchronized (SESSIONS) {
			session = SESSIONS.get(shell);
			if (session == null) {
				List<SessionAdapter> waiting = WAITING.get(shell);
				if (waiting == null) {
					waiting = new ArrayList<SessionAdapter>();
					WAITING.put(shell, waiting);
				}
				waiting.add(this);
				return;
			}
		}
		// This is called outside the lock, so the callback may use getSession or bind.
		sessionAvailable(session);
	}

	public void sessionAvailable(Session session) {
	}

	public static Session getSession(Shell shell) {
		synchronized (SESSIONS) {
			return SESSIONS.get(shell);
		}
	}

	static void bind(Shell shell, Session session) {
		List<SessionAdapter> waiting;
		synchronized (SESSIONS) {
			SESSIONS.put(shell, session);
			// The waiting list is taken under the lock and notified outside it. Adapters inited
			// after this point are called from init at once.
			waiting = WAITING.remove(shell);
		}
		if (waiting != null) {
			for (SessionAdapter adapter : waiting) {
				adapter.sessionAvailable(session);
			}
		}
	}

	static void unbind(Shell shell) {
		synchronized (SESSIONS) {
			SESSIONS.remove(shell);
			// Adapters still waiting are dropped and never called.
			WAITING.remove(shell);
		}
	}
}
