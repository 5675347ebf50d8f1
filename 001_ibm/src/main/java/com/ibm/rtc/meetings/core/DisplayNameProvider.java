package com.ibm.rtc.meetings.core;

import com.ibm.rtc.meetings.participants.Participant;
import com.ibm.rtc.meetings.participants.ParticipantListController;

/**
 * Display names of the room's users, from their details in the room; the id when unknown.
 */
public class DisplayNameProvider {

	private final Session session;

	public DisplayNameProvider(Session session) {
		this.session = session;
	}

	public String getDisplayNameForUser(String user) {
		ParticipantListController participants = ParticipantListController.getController(session);
		// A null user or a missing participants controller gives back the user as passed. An
		// unknown user gives back the id.
		Participant p = participants == null || user == null ? null : participants.getParticipantByName(user);
		return p == null ? user : p.getDisplayName();
	}
}
