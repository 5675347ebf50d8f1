package com.ibm.rtc.gateway.service;

/**
 * The kinds of service: instant messaging and presence.
 */
public enum ServiceType {
	/**
	 * The only two kinds a Service can report through getServiceType.
	 */
	IM, PRESENCE
}
