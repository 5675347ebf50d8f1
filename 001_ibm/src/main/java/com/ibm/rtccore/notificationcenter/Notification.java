package com.ibm.rtccore.notificationcenter;

/**
 * One notification: who sent it, its type and its data. The type is kept as the sender gave it.
 */
public class Notification {

	private final Object sender;
	private final String type;
	private final Object data;

	/**
	 * sender, type and data are stored as given, with no checks.
	 */
	public Notification(Object sender, String type, Object data) {
		this.sender = sender;
		this.type = type;
		this.data = data;
	}

	public Object getSender() {
		return sender;
	}

	public String getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

	public String toString() {
		// Shows only the type, so data never reaches a log through it.
		return "Notification[" + type + "]";
	}
}
