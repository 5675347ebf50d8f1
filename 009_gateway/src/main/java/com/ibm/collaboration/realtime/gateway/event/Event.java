package com.ibm.collaboration.realtime.gateway.event;

/**
 * An event passing through the gateway between an originator and a destination user.
 */
public interface Event {

	String getSessionID();

	String getRequestID();

	int getEventType();

	String getOriginatorUser();

	String getDestinationUser();

	String getOriginatorCommunityName();

	String getDestinationCommunityName();

	/**
	 * Zero means success, as in EventStatus.
	 */
	int getStatus();

	void setStatus(int status);

	/**
	 * Sets status and reason in one call.
	 */
	void setStatus(int status, String reason);

	void setReason(String reason);
}
