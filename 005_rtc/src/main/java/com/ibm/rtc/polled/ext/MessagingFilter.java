package com.ibm.rtc.polled.ext;

import com.ibm.rtc.polled.UpdateEvent;

/**
 * Messaging extension point for interfacing with the WAS messaging layer.
 */
public interface MessagingFilter {
	
	/**
	 * Returns whether messaging is enabled for the filter implementation. Used
	 * for performance optimization by only sending updates to filters that are
	 * interested.
	 * 
	 * @return true if messaging is enabled for this implementation. 
	 */
	public boolean isMessagingEnabled();
	
	/**
	 * Handler for updates to be sent out over WAS messaging. Only called if 
	 * {@link #isMessagingEnabled()} returns true.
	 * 
	 * @param evt Set of update commands to send out over the bus.
	 * @return True if the updates were successfully sent. 
	 */
	public boolean filterMessagingEvent(UpdateEvent evt);
	
}
