package com.ibm.rtc.gateway.vp.tk.im;

/**
 * 
 * The listener interface for receiving imService events
 *
 */
public interface IMServiceListener {

	/**
	 * Invoked when IM channel was received
	 * 
	 * @param ce
	 *            The IMEvent object
	 */

	void imReceived(IMEvent ce);
}
