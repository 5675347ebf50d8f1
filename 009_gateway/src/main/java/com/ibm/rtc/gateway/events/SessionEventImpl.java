/*
 * A base event that serves as its own result for starting and ending sessions. Its constructors
 * differ in whether users come as objects or as ids, and in whether a status is set at once.
 */
package com.ibm.rtc.gateway.events;

import com.ibm.collaboration.realtime.gateway.event.SessionEvent;
import com.ibm.collaboration.realtime.gateway.event.SessionEventStatus;
import com.ibm.rtc.gateway.common.UserRepository;

/**
 * A start session (6) or end session (7) event; it is also its own result.
 */
public class SessionEventImpl extends EventImpl implements SessionEvent, SessionEventStatus {

	private static final long serialVersionUID = 1L;

	public SessionEventImpl(Object source, int eventType, String sessionID, String requestID,
			UserImpl originatorUser, UserImpl destinationUser) {
		super(source, eventType, sessionID, requestID, originatorUser, destinationUser);
	}

	public SessionEventImpl(Object source, int eventType, String sessionID, String requestID,
			UserImpl originatorUser, UserImpl destinationUser, int status, String reason) {
		super(source, eventType, sessionID, requestID, originatorUser, destinationUser);
		setStatus(status, reason);
	}

	public SessionEventImpl(Object source, int eventType, String sessionID, String requestID,
			String originatorUser, String destinationUser) {
		// Each id becomes a user with no community, a new object the repository does not keep,
		// until a community name is set on the event.
		this(source, eventType, sessionID, requestID, UserRepository.getInstance().getUser(originatorUser, null),
				UserRepository.getInstance().getUser(destinationUser, null));
	}

	public SessionEventImpl(SessionEventImpl other) {
		super(other);
	}

	public SessionEventStatus getEventStatus() {
		return this;
	}

	/**
	 * Copies only the code and reason from the given status; its ids, event type and originator
	 * are ignored.
	 */
	public void setEventStatus(SessionEventStatus status) {
		setStatus(status.getStatus(), status.getReason());
	}
}
