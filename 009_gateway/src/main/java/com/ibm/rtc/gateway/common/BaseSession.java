/*
 * Keeps a session's id, which never changes, and its two participants, which can be replaced
 * through the setters.
 */
package com.ibm.rtc.gateway.common;

import com.ibm.rtc.gateway.events.UserImpl;

import java.io.Serializable;

/**
 * A session between an originator and a destination user.
 */
public class BaseSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _sessionID;
	private UserImpl _originatorUser;
	private UserImpl _destinationUser;

	public BaseSession(String sessionID, User originatorUser, User destinationUser) {
		_sessionID = sessionID;
		// The constructor accepts any User but casts it to UserImpl, so another implementation
		// throws ClassCastException; null passes the cast.
		_originatorUser = (UserImpl) originatorUser;
		_destinationUser = (UserImpl) destinationUser;
	}

	public String getSessionID() {
		return _sessionID;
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
}
