package com.ibm.rtc.meetings.participants;

import com.ibm.collaboration.realtime.people.Person;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Image;

/**
 * A user in the room, by id, with the attributes the room's clients set for the user.
 */
public class Participant {

	private final String name;
	/**
	 * Attributes are set and removed outside the controller's lock on participants, so this map
	 * has to take concurrent access itself.
	 */
	private final Map<String, Attribute> attributes = new ConcurrentHashMap<String, Attribute>();
	private String displayName;
	private String clientType;

	public Participant(String name) {
		this.name = name;
		// The display name is the user id until a "userInfo" attribute supplies one.
		this.displayName = name;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getClientType() {
		return clientType;
	}

	void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public Attribute getAttributeWithName(String attributeName) {
		return attributes.get(attributeName);
	}

	public String getAttributeValue(String attributeName) {
		Attribute attribute = attributes.get(attributeName);
		// Null when no attribute of that name is set.
		return attribute == null ? null : attribute.getValue();
	}

	void setAttribute(Attribute attribute) {
		attributes.put(attribute.getName(), attribute);
	}

	void removeAttribute(String attributeName) {
		attributes.remove(attributeName);
	}

	/** No picture is served for participants. */
	public Image getParticipantImage() {
		return null;
	}

	/**
	 * The community person of this participant; none, as the room's participants come from the
	 * room only.
	 */
	public Person getSametimePersonObject() {
		return null;
	}

	public String toString() {
		return name;
	}
}
