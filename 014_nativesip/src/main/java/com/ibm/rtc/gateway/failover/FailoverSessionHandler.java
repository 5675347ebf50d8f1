package com.ibm.rtc.gateway.failover;

import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;

/**
 * One subscription session replicated from a failed server.
 */
public interface FailoverSessionHandler {

	/**
	 * Takes the new core subscription over into the replicated session.
	 * @param replaceContent true to refresh the subscription on the wire
	 * @return false when the session could not take it
	 */
	boolean merge(PresenceEvent event, boolean replaceContent);

	/** Ends the replicated subscription that no core subscription took over. */
	void terminateOldSubscribe();
}
