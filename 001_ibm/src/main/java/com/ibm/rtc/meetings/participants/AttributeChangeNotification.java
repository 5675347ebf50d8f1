package com.ibm.rtc.meetings.participants;

/**
 * One attribute of one participant that changed; "AttributeChanged" carries a list of these.
 */
public class AttributeChangeNotification {

	private final Participant participant;
	/**
	 * For a removal this attribute's value is null, and the participant no longer holds the
	 * attribute.
	 */
	private final Attribute changedAttribute;

	public AttributeChangeNotification(Participant participant, Attribute changedAttribute) {
		this.participant = participant;
		this.changedAttribute = changedAttribute;
	}

	public Participant getParticipant() {
		return participant;
	}

	public Attribute getChangedAttribute() {
		return changedAttribute;
	}
}
