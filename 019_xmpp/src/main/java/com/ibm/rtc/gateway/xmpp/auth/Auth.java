/*
 * Holds an authentication mechanism name and its initial response as a mutable pair of strings,
 * with a string form for display.
 */
package com.ibm.rtc.gateway.xmpp.auth;

public class Auth {
	private String mechanism = null;
	private String initialResponse = null;
	
	
	/**
	 * Leaves both fields null until the setters are called.
	 */
	public Auth() {
	}
	
	public Auth(String mechanism, String response) {
		this.mechanism = mechanism;
		this.initialResponse = response;
	}
	
	/**
	 * @return the initialResponse
	 */
	public String getInitialResponse() {
		return initialResponse;
	}
	/**
	 * @param response the initialResponse to set
	 */
	public void setInitialResponse(String response) {
		this.initialResponse = response;
	}
	/**
	 * @return the mechanism
	 */
	public String getMechanism() {
		return mechanism;
	}
	/**
	 * @param mechanism the mechanism to set
	 */
	public void setMechanism(String mechanism) {
		this.mechanism = mechanism;
	}

	@Override
	public String toString() {
		// A null field is appended as the text null, so Auth("PLAIN", null) prints
		// com.ibm.rtc.gateway.xmpp.auth.Auth[PLAIN,null].
		StringBuffer sb = new StringBuffer();
		sb.append("com.ibm.rtc.gateway.xmpp.auth.Auth");
		sb.append("[");
		sb.append(this.mechanism);
		sb.append(",");
		sb.append(this.initialResponse);
		sb.append("]");
		return sb.toString();
	}
	
	
}
