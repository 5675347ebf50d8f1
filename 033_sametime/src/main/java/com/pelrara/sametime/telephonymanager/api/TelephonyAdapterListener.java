package com.pelrara.sametime.telephonymanager.api;

/**
 * Represents any class that listens on TelephonyAdapter changes,
 * such as watch errors, or new SIP status.   
 */
public interface TelephonyAdapterListener
{
	/**
	 * Called when the sametime community is available.
	 * this event will happen when the adapter is connected to the sametime 
	 * community.
	 */
	void communityAvailable();
	
	/**
	 * Called when the sametime community is not yet available.
	 * this event will happen when the adapter is not connected to the sametime 
	 * community.
	 */
	void communityNotAvailable();
	
	/**
	 * Called by the TelephonyComp when the Sametime status of one of the registered
	 * Watches has changed.
	 * 
	 * @param u username
	 * @param newStatus the new sametime status.
	 */
	void sametimeStatusChanged(String u, int newStatus);
	
	/**
	 * Called when an error had occured.
	 * @param ev error event.
	 * 
	 * Null values of telephony status or telephony id will generate this event.
	 */
	void errorEvent(TelephonyAdapterErrorEvent ev);
}
