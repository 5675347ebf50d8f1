/*
 * Unchecked, so it passes up through callers without being declared. It carries either a message
 * or a wrapped cause.
 */
package com.ibm.rtc.gateway.exception;

/**
 * Failure of a configuration transaction.
 */
public class ConfigTransactionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigTransactionException(String message) {
		super(message);
	}

	public ConfigTransactionException(Throwable cause) {
		super(cause);
	}
}
