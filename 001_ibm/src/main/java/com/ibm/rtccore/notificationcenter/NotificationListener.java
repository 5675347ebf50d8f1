/*
 * Callback run by NotificationCenter for each notification of a registered type.
 */
package com.ibm.rtccore.notificationcenter;

public interface NotificationListener {

	void notification(Notification notification);
}
