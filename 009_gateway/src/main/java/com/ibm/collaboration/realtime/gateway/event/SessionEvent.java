package com.ibm.collaboration.realtime.gateway.event;

/**
 * A start or end of an instant messaging session.
 */
public interface SessionEvent extends Event {

	SessionEventStatus getEventStatus();

	/**
	 * Replaces the result of this session request.
	 */
	void setEventStatus(SessionEventStatus status);
}
