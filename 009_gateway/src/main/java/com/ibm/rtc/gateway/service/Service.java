package com.ibm.rtc.gateway.service;

/**
 * A service a connector implements for its community.
 */
public interface Service {

	/**
	 * Tells whether this service provides instant messaging or presence.
	 */
	ServiceType getServiceType();
}
