/*
 * Holds one Update, fixed at construction, for listeners to read back through getUpdate.
 */
package com.ibm.rtccore.event;

import com.ibm.rtccore.Update;

/**
 * Data of the "Update" notification.
 */
public class RtcControllerEvent {

	private final Update update;

	public RtcControllerEvent(Update update) {
		this.update = update;
	}

	public Update getUpdate() {
		return update;
	}
}
