package com.ibm.collaboration.realtime.gateway.event;

/**
 * The result of a session or instant message request.
 */
public interface SessionEventStatus extends EventStatus {

	/**
	 * Tells which session request this result answers.
	 */
	int getEventType();

	String getOriginatorUser();
}
