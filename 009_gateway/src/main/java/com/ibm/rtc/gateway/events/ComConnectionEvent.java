package com.ibm.rtc.gateway.events;

import java.util.EventObject;
import java.util.List;

/**
 * A community came up or went down; carries the ids of the sessions the community takes part in,
 * as originator and as destination.
 */
public class ComConnectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String _communityName;
	private final List _origSessions;
	private final List _destSessions;

	public ComConnectionEvent(Object source, String communityName, List origSessions, List destSessions) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		_communityName = communityName;
		// Both lists are kept as given, not copied, so the sender's later changes show here.
		_origSessions = origSessions;
		_destSessions = destSessions;
	}

	public String getCommunityName() {
		return _communityName;
	}

	public List getOrigSessions() {
		return _origSessions;
	}

	public List getDestSessions() {
		return _destSessions;
	}
}
