package com.ibm.rtc.gateway.exception;

/**
 * Failure reading or writing the gateway configuration store.
 */
public class DaoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message. The cause form keeps the underlying failure.
	 */
	public DaoException() {
	}

	public DaoException(Throwable cause) {
		super(cause);
	}
}
