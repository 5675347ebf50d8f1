package com.ibm.rtc.meetings.core.events;

/**
 * A notice for the room's stream ("createSystemMessage"): its kind, text, time and an optional
 * image.
 */
public class SystemNotification {

	private final String type;
	private final String message;
	private final long time;
	/**
	 * The only optional field, set after construction; it is null when the notice has no image.
	 */
	private String imagePath;

	public SystemNotification(String type, String message, long time) {
		this.type = type;
		this.message = message;
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public long getTime() {
		return time;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * Only the message, so the notice reads as plain text.
	 */
	public String toString() {
		return message;
	}
}
