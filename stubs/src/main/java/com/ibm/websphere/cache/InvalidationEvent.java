/*
 * Stand-in for the application server's cache invalidation event: which entry left which cache, and why.
 */
package com.ibm.websphere.cache;

import java.util.EventObject;

public class InvalidationEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** Removed by invalidate/remove/clear. */
	public static final int EXPLICIT = 1;
	/** Time to live ran out. */
	public static final int TIMEOUT = 3;
	/** Not read for longer than its inactivity time. */
	public static final int INACTIVE = 6;

	private final Object value;
	private final int cause;
	private final String cacheName;

	public InvalidationEvent(Object id, Object value, int cause, String cacheName) {
		super(id);
		this.value = value;
		this.cause = cause;
		this.cacheName = cacheName;
	}

	public Object getValue() {
		return value;
	}

	public int getCauseOfInvalidation() {
		return cause;
	}

	public String getCacheName() {
		return cacheName;
	}
}
