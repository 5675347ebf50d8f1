/*
 * Stand-in for the application server's configuration session: a work area of the configuration service.
 */
package com.ibm.websphere.management;

import java.util.concurrent.atomic.AtomicLong;

public class Session {

	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

	private final long id = NEXT.incrementAndGet();

	public String toString() {
		return "Session " + id;
	}
}
