package com.ibm.rtc.client.rtc4web;

/**
 * Tiny convenience interface that allows a clean notify for initial session completion.
 * 
 * 
 */
public interface RealTimeSessionInitListener {
	/** 
	 * This method is called when the initial update of a session is complete
	 * 
	 * @param realTimeSessionId
	 */
	public void onInitialUpdateComplete(String realTimeSessionId);
}
