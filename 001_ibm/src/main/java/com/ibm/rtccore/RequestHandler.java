package com.ibm.rtccore;

/**
 * Told how a request to the server ended.
 */
public interface RequestHandler {

	void success();

	/**
	 * The failure path, with its status and a message.
	 */
	void error(int status, String message);
}
