/*
 * Callback given the exception that ended a PacketListener's stream.
 */
package com.ibm.rtc.gateway.xmpp.conn;

public interface StreamFailureHandler {

	public void streamFailed(Exception e);
}
