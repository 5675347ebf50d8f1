/*
 * Stand-in for the application server's cache change event.
 */
package com.ibm.websphere.cache;

import java.util.EventObject;

public class ChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** An existing entry got a new value. */
	public static final int UPDATE_ENTRY = 1;
	/** A new entry. */
	public static final int NEW_ENTRY = 2;

	private final Object value;
	private final int cause;
	private final String cacheName;

	public ChangeEvent(Object id, Object value, int cause, String cacheName) {
		super(id);
		this.value = value;
		this.cause = cause;
		this.cacheName = cacheName;
	}

	public Object getValue() {
		return value;
	}

	public int getCauseOfChange() {
		return cause;
	}

	public String getCacheName() {
		return cacheName;
	}
}
