package com.ibm.rtc.gateway.exception;

/**
 * A community name that is not allowed.
 */
public class IllegalCommunityNameException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the offending name. Unchecked, as an IllegalArgumentException.
	 */
	public IllegalCommunityNameException(String name) {
		super(name);
	}
}
