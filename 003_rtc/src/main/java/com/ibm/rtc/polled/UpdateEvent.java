/*
 * A serializable record of one change in a polled channel: which session made it, what kind of
 * operation it was, the container and key it touched, the new value, and a version and timestamp.
 * Callers can fill it through the full constructor or through the no-arg constructor plus setters.
 * toString builds its text once and hands back that same string on later calls. Identity for
 * equals and hashCode rests on the session, container name, container type and key only.
 */
package com.ibm.rtc.polled;

import java.io.Serializable;

/**
 * This object represents an update in a Polled channel
 */
public class UpdateEvent implements Serializable {

	private static final long serialVersionUID = -334226134767863238L;

	/**
	 * Operation codes for the operation field, each a distinct power of two. getOperationString
	 * understands only these four values.
	 */
	public static final byte OP_ADD = 0;
	public static final byte OP_REMOVE = 2;
	public static final byte OP_CHANGE = 4;
	public static final byte OP_REMOVE_CONTAINER = 8;

	private String sessionId;
	private byte operation;
	private String containerName;
	private String containerType;
	private String key;
	private Object value;
	private long version;
	private long timeStamp;

	/**
	 * Holds the text that toString builds on its first call; it stays null until then.
	 */
	private String toStringValue = null;

	/**
	 * Leaves the reference fields null and the numbers at zero, so operation reads as OP_ADD (0)
	 * until setOperation is called.
	 */
	public UpdateEvent() {

	}

	public UpdateEvent(String sessionId, byte operation, String containerName, String containerType, String key,
			Object value, long version, long timeStamp) {
		this.sessionId = sessionId;
		this.operation = operation;
		this.containerName = containerName;
		this.containerType = containerType;
		this.key = key;
		this.value = value;
		this.version = version;
		this.timeStamp = timeStamp;
	}

	public String getContainerName() {
		return containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public String getKey() {
		return key;
	}

	public byte getOperation() {
		return operation;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Object getValue() {
		return value;
	}

	public long getVersion() {
		return version;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String toString() {
		// The text is built only on the first call; each later call returns the stored string.
		if (toStringValue == null) {
			StringBuilder sbuf = new StringBuilder();
			sbuf.append("UpdateEvent: ");
			sbuf.append("sessionId[").append(sessionId).append("] ");
			// An operation byte outside the four codes makes getOperationString throw, and
			// toString then throws IllegalArgumentException as well.
			sbuf.append("operation[").append(getOperationString()).append("] ");
			sbuf.append("containerName[").append(containerName).append("] ");
			sbuf.append("containerType[").append(containerType).append("] ");
			sbuf.append("key[").append(key).append("] ");
			sbuf.append("value[").append(value).append("] ");
			sbuf.append("version[").append(version).append("] ");
			sbuf.append("timeStamp[").append(timeStamp).append("]");
			toStringValue = sbuf.toString();
		}

		return toStringValue;
	}

	public String getOperationString() {
		// Maps a code to its label: for example 4 gives "change" and 8 gives "removeContainer".
		switch (operation) {
			case OP_ADD:
				return "add";
			case OP_CHANGE:
				return "change";
			case OP_REMOVE:
				return "remove";
			case OP_REMOVE_CONTAINER:
				return "removeContainer";
			default:
				// Any other byte, such as 1 or 3, is refused here, not given a fallback label.
				throw new IllegalArgumentException("UpdateEvent.getOperationString() unknown operation[" + operation + "]");
		}
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setOperation(byte operation) {
		this.operation = operation;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Identity is session, container name, container type and key only; operation, value, version
	 * and timeStamp are ignored, so two updates to the same key compare equal. A null sessionId,
	 * containerName, containerType or key matches only a null one.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof UpdateEvent) {
			UpdateEvent other = (UpdateEvent) obj;
			if ((other.sessionId == null ? sessionId == null : other.sessionId.equals(sessionId))
					&& (other.containerName == null ? containerName == null : other.containerName.equals(containerName))
					&& (other.containerType == null ? containerType == null : other.containerType.equals(containerType))
					&& (other.key == null ? key == null : other.key.equals(key))) {
				result = true;
			}
		}

		return result;
	}

	public int hashCode() {
		// Hashes the four identity fields joined as text, which keeps it in step with equals. For
		// example, session "s1", container "c", type "map" and key "k" hash the string "s1cmapk".
		// A null field is appended as "null".
		return (sessionId + containerName + containerType + key).hashCode();
	}

}
