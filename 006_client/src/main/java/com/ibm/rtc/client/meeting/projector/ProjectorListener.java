package com.ibm.rtc.client.meeting.projector;

/**
 * Classes that implement this interface will receive event notifications for any change to any meeting projector
 * (specifically the presenter)
 *
 */
public interface ProjectorListener {
	/**
	 * Called when any meeting projector's backing map item is modified (added, removed, or changed)
	 *
	 * @param projector
	 *            The projector whose state has changed.
	 */
	public abstract void projectorChanged(Projector projector);
}
