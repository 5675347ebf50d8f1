package com.ibm.collaboration.realtime.gateway.event;

/**
 * A presence request (subscribe, unsubscribe, notify, fetch); the user status is a presence
 * document.
 */
public interface PresenceEvent extends Event {

	/**
	 * Object, since the presence document type is not fixed here.
	 */
	Object getUserStatus();

	EventStatus getEventStatus();

	void setEventStatus(EventStatus status);
}
