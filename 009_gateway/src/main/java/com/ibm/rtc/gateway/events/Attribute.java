package com.ibm.rtc.gateway.events;

/**
 * Named values attached to an object.
 */
public interface Attribute {

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	Object removeAttribute(String name);
}
