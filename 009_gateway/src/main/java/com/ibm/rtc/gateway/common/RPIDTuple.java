package com.ibm.rtc.gateway.common;

/**
 * One tuple of a PIDF presence document with its RPID extensions: the basic status ("open" or
 * "closed"), the activities (element names, space separated, e.g. "away") and the note.
 */
public class RPIDTuple {

	public String id;

	public String basicStatus;

	/**
	 * Null when neither the tuple nor the person gives activities.
	 */
	public String activities;

	public String note;

	public String toString() {
		return "[" + id + ": " + basicStatus + ", " + activities + ", " + note + "]";
	}
}
