package com.ibm.rtccore.connection;

import com.ibm.rtccore.Update;

import java.io.IOException;

/**
 * The room's real-time channel to the server: map writes, and the updates the server sends.
 */
public interface RealTimeConnection {

	/**
	 * Receives each batch of operations as one Update.
	 */
	interface UpdateListener {
		void update(Update update);
	}

	/** @return the HTTP status of the write */
	int putInMap(String map, String key, String value) throws IOException;

	int removeFromMap(String map, String key) throws IOException;

	/**
	 * Removes every key of the map that starts with prefix.
	 */
	int removeFromMapByPrefix(String map, String prefix) throws IOException;

	/** Starts delivering the server's updates, the room's whole state first. */
	void startUpdates(UpdateListener listener) throws IOException;

	/** Stops the updates and leaves the room. */
	void close();
}
