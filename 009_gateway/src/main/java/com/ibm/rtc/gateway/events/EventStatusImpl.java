/*
 * An immutable record of a result: the session and request ids name the request, the status holds
 * the code and the reason explains it. All four are fixed by the constructor and only read
 * afterwards.
 */
package com.ibm.rtc.gateway.events;

import com.ibm.collaboration.realtime.gateway.event.EventStatus;

/**
 * A request's result as the plug-ins give it.
 */
public class EventStatusImpl implements EventStatus {

	private final String _sessionID;
	private final String _requestID;
	private final int _status;
	private final String _reason;

	public EventStatusImpl(String sessionID, String requestID, int status, String reason) {
		_sessionID = sessionID;
		_requestID = requestID;
		_status = status;
		_reason = reason;
	}

	public String getSessionID() {
		return _sessionID;
	}

	public String getRequestID() {
		return _requestID;
	}

	public int getStatus() {
		return _status;
	}

	public String getReason() {
		return _reason;
	}
}
