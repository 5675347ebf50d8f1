/*
 * One shared registry mapping each space id to its room's connection manager.
 */
package com.ibm.rtc.meetings.ui;

import com.ibm.rtc.meetings.connection.utils.ConnectionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client's rooms by space id, with the connection of each.
 */
public class SessionManager {

	private static final SessionManager SHARED = new SessionManager();

	/**
	 * A concurrent map, so rooms can be added and looked up from any thread; a null space id or
	 * manager throws NullPointerException.
	 */
	private final Map<String, ConnectionManager> connections = new ConcurrentHashMap<String, ConnectionManager>();

	public static SessionManager getSharedSessionManager() {
		return SHARED;
	}

	public void setConnectionManagerForSession(String spaceId, ConnectionManager manager) {
		connections.put(spaceId, manager);
	}

	public ConnectionManager getConnectionManagerForSession(String spaceId) {
		return connections.get(spaceId);
	}
}
