/*
 * A name and value pair; a null value marks a removed attribute.
 */
package com.ibm.rtc.meetings.participants;

public class Attribute {

	private final String name;
	private final String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
