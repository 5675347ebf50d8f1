/*
 * Carries the fields every gateway event shares: the type code, the session and request ids, the
 * originator and destination users, and the result status and reason. The same object is both the
 * request and its outcome, so a copy made with the copy constructor carries the status along. User
 * ids and community names are read through the held UserImpl objects. Changing a community swaps
 * in the repository's instance for the same id in the new community; the shared user is not
 * altered.
 */
package com.ibm.rtc.gateway.events;

import com.ibm.collaboration.realtime.gateway.event.Event;
import com.ibm.collaboration.realtime.gateway.event.EventStatus;
import com.ibm.rtc.gateway.common.UserRepository;

import java.io.Serializable;

/**
 * Base of the events that pass between the connectors, the core and the plug-ins. An event is also
 * its own result: the status (0 success) and reason are set on it and it is handed back.
 * Event types: 1 subscribe, 2 unsubscribe, 3 notify, 5 fetch, 6 start session, 7 end session,
 * 8 cancel subscribe.
 */
public class EventImpl implements Event, EventStatus, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so an event that has been serialized and restored has a null source.
	 */
	private transient Object _source;
	private int _eventType;
	private String _sessionID;
	private String _requestID;
	private UserImpl _originatorUser;
	private UserImpl _destinationUser;
	private int _status;
	/**
	 * Starts empty rather than null, so setting a status without a reason still leaves a string.
	 */
	private String _reason = "";

	public EventImpl(Object source, int eventType, String sessionID, String requestID,
			UserImpl originatorUser, UserImpl destinationUser) {
		_source = source;
		_eventType = eventType;
		_sessionID = sessionID;
		_requestID = requestID;
		_originatorUser = originatorUser;
		_destinationUser = destinationUser;
	}

	/**
	 * Copies references, so the copy shares the same UserImpl objects as the original.
	 */
	public EventImpl(EventImpl other) {
		this(other._source, other._eventType, other._sessionID, other._requestID,
				other._originatorUser, other._destinationUser);
		_status = other._status;
		_reason = other._reason;
	}

	public Object getSource() {
		return _source;
	}

	public int getEventType() {
		return _eventType;
	}

	public void setEventType(int eventType) {
		_eventType = eventType;
	}

	public String getSessionID() {
		return _sessionID;
	}

	public String getRequestID() {
		return _requestID;
	}

	public String getOriginatorUser() {
		return _originatorUser == null ? null : _originatorUser.getUserId();
	}

	public String getDestinationUser() {
		return _destinationUser == null ? null : _destinationUser.getUserId();
	}

	public UserImpl getOriginatorUserDetails() {
		return _originatorUser;
	}

	public void setOriginatorUserDetails(UserImpl user) {
		_originatorUser = user;
	}

	public UserImpl getDestinationUserDetails() {
		return _destinationUser;
	}

	public void setDestinationUserDetails(UserImpl user) {
		_destinationUser = user;
	}

	/**
	 * Looks the user up in the current originator's community. With no originator yet, that
	 * community is null, and the repository returns a new UserImpl that it does not keep.
	 */
	public void setOriginatorUser(String userId) {
		_originatorUser = UserRepository.getInstance().getUser(userId, getOriginatorCommunityName());
	}

	public String getOriginatorCommunityName() {
		return _originatorUser == null ? null : _originatorUser.getCommunityName();
	}

	/**
	 * The user details take the community: the same user id in that community.
	 */
	public void setOriginatorCommunityName(String communityName) {
		// Does nothing while there is no originator, so a community cannot be set before a user
		// is.
		if (_originatorUser != null)
			_originatorUser = UserRepository.getInstance().getUser(_originatorUser.getUserId(), communityName);
	}

	public String getDestinationCommunityName() {
		return _destinationUser == null ? null : _destinationUser.getCommunityName();
	}

	public void setDestinationCommunityName(String communityName) {
		if (_destinationUser != null)
			_destinationUser = UserRepository.getInstance().getUser(_destinationUser.getUserId(), communityName);
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int status) {
		_status = status;
	}

	public void setStatus(int status, String reason) {
		_status = status;
		_reason = reason;
	}

	public void setEventStatus(int status, String reason) {
		setStatus(status, reason);
	}

	public String getReason() {
		return _reason;
	}

	public void setReason(String reason) {
		_reason = reason;
	}

	public String toString() {
		return getClass().getName() + "[type=" + _eventType + ", session=" + _sessionID + ", request=" + _requestID
				+ ", from=" + _originatorUser + ", to=" + _destinationUser + ", status=" + _status
				+ ", reason=" + _reason + "]";
	}
}
