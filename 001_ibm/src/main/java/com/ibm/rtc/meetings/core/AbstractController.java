package com.ibm.rtc.meetings.core;

import com.ibm.rtccore.Update;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

/**
 * A part of a room's logic, created by the session from the controllers extension point and
 * looked up by its id. The session calls init, then processUpdate for every update received, then
 * stop when the room is left.
 */
public abstract class AbstractController {

	private final String id;
	private Session session;

	public AbstractController(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Until init, the session is null and getNotificationCenter throws.
	 */
	public void init(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	public NotificationCenter getNotificationCenter() {
		return session.getNotificationCenter();
	}

	/**
	 * Ignores updates by default. An exception thrown here is logged by the session and does not
	 * stop the other controllers.
	 */
	protected void processUpdate(Update update) {
	}

	public void stop() {
	}
}
