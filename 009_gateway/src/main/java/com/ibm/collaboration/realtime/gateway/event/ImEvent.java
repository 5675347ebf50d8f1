package com.ibm.collaboration.realtime.gateway.event;

/**
 * An instant message inside a session.
 */
public interface ImEvent extends Event {

	String getMessage();

	/**
	 * The result is a session status because a message belongs to a session.
	 */
	SessionEventStatus getEventStatus();
}
