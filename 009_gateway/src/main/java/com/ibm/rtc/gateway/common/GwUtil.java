package com.ibm.rtc.gateway.common;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifiers for sessions and requests.
 */
public class GwUtil {

	private static final GwUtil s_instance = new GwUtil();

	/**
	 * The random prefix keeps ids apart across restarts, when the counter starts at zero again.
	 */
	private final String _prefix = UUID.randomUUID().toString();
	private final AtomicLong _counter = new AtomicLong();

	private GwUtil() {
	}

	public static GwUtil getInstance() {
		return s_instance;
	}

	/**
	 * An id unique in this process and across restarts.
	 */
	public String getUniqueID() {
		return _prefix + "-" + _counter.incrementAndGet();
	}

	/**
	 * The id of the chat between two users: the same whichever of the two is named first.
	 */
	public static String getUniqueSessionId(String user1, String user2) {
		String a = String.valueOf(user1).toLowerCase();
		String b = String.valueOf(user2).toLowerCase();
		// ("Bob", "alice") and ("alice", "Bob") both give "alice;bob". A null user id becomes
		// "null".
		return a.compareTo(b) <= 0 ? a + ";" + b : b + ";" + a;
	}

	public void terminate() {
		_counter.set(0);
	}
}
