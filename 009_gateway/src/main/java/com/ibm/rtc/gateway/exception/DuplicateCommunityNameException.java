package com.ibm.rtc.gateway.exception;

/**
 * A community name that is already in use.
 */
public class DuplicateCommunityNameException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the offending name. Unchecked, as an IllegalArgumentException.
	 */
	public DuplicateCommunityNameException(String name) {
		super(name);
	}
}
