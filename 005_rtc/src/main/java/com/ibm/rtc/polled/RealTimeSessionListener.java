package com.ibm.rtc.polled;

/**
 * Callback for session changes, receiving the channel and a selector describing the change.
 */
public interface RealTimeSessionListener {
	/**
	 * 
	 * @param msgChannel the message channel that this update happened on 
	 * @param deltaMap the selector describing the change
	 */
	public void changeOccured(String msgChannel, Selector deltaMap);
}
