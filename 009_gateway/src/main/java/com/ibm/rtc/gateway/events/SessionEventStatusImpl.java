/*
 * Extends the plain result with the event type and the originator's user id, so a session result
 * names the kind of request it answers and who originated it. Every field is fixed at
 * construction.
 */
package com.ibm.rtc.gateway.events;

import com.ibm.collaboration.realtime.gateway.event.SessionEventStatus;

/**
 * A session request's result as the plug-ins give it.
 */
public class SessionEventStatusImpl extends EventStatusImpl implements SessionEventStatus {

	private final int _eventType;
	private final String _originatorUser;

	public SessionEventStatusImpl(String sessionID, String requestID, int status, String reason,
			int eventType, String originatorUser) {
		super(sessionID, requestID, status, reason);
		_eventType = eventType;
		_originatorUser = originatorUser;
	}

	public int getEventType() {
		return _eventType;
	}

	public String getOriginatorUser() {
		return _originatorUser;
	}
}
