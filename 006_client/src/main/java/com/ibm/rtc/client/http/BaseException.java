package com.ibm.rtc.client.http;

/**
 * Base Exception for all Exception types thrown by the client.
 * 
 */
public abstract class BaseException extends Exception {

	private static final long serialVersionUID = 8881129665463886168L;
	private final HttpResponseWrapper resp;


	public BaseException(HttpResponseWrapper resp) {
		// The message is built from the response's text form; an exception without a response
		// (an I/O failure) has no message.
		super(resp == null ? null : resp.toString());
		this.resp = resp;
	}

	public HttpResponseWrapper getHttpResponse() {
		return this.resp;
	}

	public int getStatusCode(){
		return resp.getStatus();
	}
	
	public String getStatusText(){
		return resp.getStatusText();
	}

}
