package com.ibm.rtc.meetings.policy;

/**
 * One policy setting. The value is read as text whatever its type on the server: true and false
 * as "true" and "false", numbers in decimal. An on/off policy (ms.11 recordings, ms.12 downloads,
 * ms.22 annotations) is on when Boolean.parseBoolean(getValue()) holds, and off when it is
 * missing.
 */
public class Policy {

	private final String id;
	private final String value;

	public Policy(String id, Object value) {
		this.id = id;
		// The value is stored as text: Boolean true becomes "true" and 5 becomes "5". A null value
		// stays null rather than becoming "null".
		this.value = value == null ? null : String.valueOf(value);
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return id + "=" + value;
	}
}
