package com.ibm.rtc.gateway.xmpp.connection;

/**
 * 
 * Way to indicate and handle exceptions in the connection
 * handler and its subclasses
 * 
 */
public class ConnectionHandlerException extends Exception {

	public ConnectionHandlerException(String message) {
		super(message);
	}

	/**
	 * Use this form to keep the underlying cause with the message.
	 */
	public ConnectionHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

}
