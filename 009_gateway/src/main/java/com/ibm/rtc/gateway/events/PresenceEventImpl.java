/*
 * Adds the presence document, as a string, to the base event; getUserStatus returns it typed as
 * Object. The event serves as its own status, and setEventStatus copies the code and reason onto
 * it from any other status.
 */
package com.ibm.rtc.gateway.events;

import com.ibm.collaboration.realtime.gateway.event.EventStatus;
import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;

/**
 * A presence event; the user status is the presence document (PIDF/RPID XML).
 */
public class PresenceEventImpl extends EventImpl implements PresenceEvent {

	private static final long serialVersionUID = 1L;

	private String _userStatus;

	public PresenceEventImpl(Object source, int eventType, String sessionID, String requestID,
			UserImpl originatorUser, UserImpl destinationUser) {
		super(source, eventType, sessionID, requestID, originatorUser, destinationUser);
	}

	public PresenceEventImpl(Object source, int eventType, String sessionID, String requestID,
			UserImpl originatorUser, UserImpl destinationUser, String userStatus) {
		super(source, eventType, sessionID, requestID, originatorUser, destinationUser);
		_userStatus = userStatus;
	}

	/**
	 * An event with no source and no type yet, giving the reason for it.
	 */
	public PresenceEventImpl(String sessionID, String requestID, UserImpl originatorUser,
			UserImpl destinationUser, String reason) {
		// Type 0 is none of the listed event types. The status keeps its default of 0, success,
		// while the reason holds the given text.
		super(null, 0, sessionID, requestID, originatorUser, destinationUser);
		setReason(reason);
	}

	public PresenceEventImpl(PresenceEventImpl other) {
		super(other);
		_userStatus = other._userStatus;
	}

	public Object getUserStatus() {
		return _userStatus;
	}

	public void setUserStatus(String userStatus) {
		_userStatus = userStatus;
	}

	public EventStatus getEventStatus() {
		return this;
	}

	/**
	 * Only the code and reason are copied; the session and request ids of the given status are
	 * ignored.
	 */
	public void setEventStatus(EventStatus status) {
		setStatus(status.getStatus(), status.getReason());
	}
}
