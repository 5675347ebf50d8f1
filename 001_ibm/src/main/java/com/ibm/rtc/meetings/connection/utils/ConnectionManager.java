package com.ibm.rtc.meetings.connection.utils;

import com.ibm.rtccore.connection.HttpClientManager;

/**
 * The connection of one session to its server.
 */
public class ConnectionManager {

	private final HttpClientManager httpClientManager;

	/**
	 * The manager is kept as given, so this connection shares its cookies with every other holder.
	 */
	public ConnectionManager(HttpClientManager httpClientManager) {
		this.httpClientManager = httpClientManager;
	}

	public HttpClientManager getHttpClientManager() {
		return httpClientManager;
	}
}
