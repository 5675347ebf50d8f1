package com.ibm.rtc.gateway.exception;

/**
 * A domain name that another community already has.
 */
public class DuplicateDomainNameException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the offending name. Unchecked, as an IllegalArgumentException.
	 */
	public DuplicateDomainNameException(String name) {
		super(name);
	}
}
