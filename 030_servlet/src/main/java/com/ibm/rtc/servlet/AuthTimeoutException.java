/*
 * ServletException that also carries a user name, which the servlets' catch blocks read to log who
 * is no longer authentic.
 */
package com.ibm.rtc.servlet;

import javax.servlet.ServletException;

public class AuthTimeoutException extends ServletException {

	private static final long serialVersionUID = -6089143097713423270L;
	private final String userName;

	public AuthTimeoutException(String msg, String userName) {
		super(msg);
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
