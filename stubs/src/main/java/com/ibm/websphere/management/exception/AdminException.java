/*
 * Stand-in for the application server's admin exception.
 */
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdminException(String message) {
		super(message);
	}

	public AdminException(Throwable cause, String message) {
		super(message, cause);
	}
}
