package com.ibm.rtc.client.rtc4web;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * <h2>Error Wrapper object</h2>
 * <p>
 * Describes an error of a realtime session operation. It wraps either the HTTP response of the
 * failed request or the exception that caused the failure.
 * </p>
 * 
 */
public class RealTimeSessionException extends BaseException {
	private static final long serialVersionUID = -5262129972113971993L;
	/**
	 * Exactly one source is set: the response constructor leaves this null, and the exception
	 * constructor passes a null response to the base.
	 */
	private final Exception e;
	public RealTimeSessionException(HttpResponseWrapper response) {
		super(response);
		e = null;
	}
	public RealTimeSessionException(Exception e) {
		super(null);
		this.e = e;
	}
	public Exception getException() {
		return e;
	}
}
