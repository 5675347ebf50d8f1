package com.ibm.rtccore.notificationcenter;

/**
 * Listener with an empty handler, for subclasses that override what they need.
 */
public class NotificationAdapter implements NotificationListener {

	/**
	 * Ignores every notification; subclasses override this to act.
	 */
	public void notification(Notification notification) {
	}
}
