package com.ibm.rtc.gateway.exception;

/**
 * A domain name that is not allowed.
 */
public class IllegalDomainNameException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the offending name. Unchecked, as an IllegalArgumentException.
	 */
	public IllegalDomainNameException(String name) {
		super(name);
	}
}
