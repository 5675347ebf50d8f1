/*
 * Adds the message text to the base event and fixes the type code at 4, instant message. The event
 * returns itself as its status, so setting the status on the event sets the result.
 */
package com.ibm.rtc.gateway.events;

import com.ibm.collaboration.realtime.gateway.event.ImEvent;
import com.ibm.collaboration.realtime.gateway.event.SessionEventStatus;
import com.ibm.rtc.gateway.common.UserRepository;

/**
 * An instant message inside a session; it is also its own result.
 */
public class ImEventImpl extends EventImpl implements ImEvent, SessionEventStatus {

	private static final long serialVersionUID = 1L;

	/** Event type of an instant message. */
	private static final int INSTANT_MESSAGE = 4;

	private String _message;

	public ImEventImpl(Object source, String sessionID, String requestID, UserImpl originatorUser,
			UserImpl destinationUser, String message) {
		super(source, INSTANT_MESSAGE, sessionID, requestID, originatorUser, destinationUser);
		_message = message;
	}

	/**
	 * Users given by id are built with no community, so each one is a new UserImpl that the
	 * repository does not keep. Setting the communities afterwards swaps in the shared instances.
	 */
	public ImEventImpl(Object source, String sessionID, String requestID, String originatorUser,
			String destinationUser, String message) {
		this(source, sessionID, requestID, UserRepository.getInstance().getUser(originatorUser, null),
				UserRepository.getInstance().getUser(destinationUser, null), message);
	}

	public ImEventImpl(ImEventImpl other) {
		super(other);
		_message = other._message;
	}

	public String getMessage() {
		return _message;
	}

	public SessionEventStatus getEventStatus() {
		return this;
	}
}
