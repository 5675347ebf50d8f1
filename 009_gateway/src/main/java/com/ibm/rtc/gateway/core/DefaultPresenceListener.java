package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of PresenceListener interface.  It only logs an
 * error for every result event it receives.
 * 
 * 
 */
class DefaultPresenceListener implements PresenceListener {

	private static Logger s_logger = Logger.getLogger(
			DefaultPresenceListener.class.getName(), 
			LoggerMultiLangUtil.getRsrcBundleName(DefaultPresenceListener.class));

	/**
	 * Default no-arg constructor.
	 */
	public DefaultPresenceListener() {
		
	}
	
	/**
	 * Handles return of success or failure of event.
	 *
	 * @param subscription	Event containing success/failure info
	 */
	public void onSubscribe(SubscriptionEventImpl subscription) {
		s_logger.logp(Level.SEVERE, DefaultPresenceListener.class.getName(), 
				"onSubscribe", "err.DefaultPresenceListener.e1", subscription.getOriginatorCommunityName());
	}

	/**
	 * Handles return of success or failure of event.
	 *
	 * @param presenceEvent	Event containing success/failure info
	 */
	public void onFetch(PresenceEventImpl presenceEvent) {
		s_logger.logp(Level.SEVERE, DefaultPresenceListener.class.getName(), 
				"onFetch", "err.DefaultPresenceListener.e2", presenceEvent.getOriginatorCommunityName());
	}

	/**
	 * Handles return of success or failure of event.
	 *
	 * @param subscription	Event containing success/failure info
	 */
	public void onUnsubscribe(SubscriptionEventImpl subscription) {
		s_logger.logp(Level.SEVERE, DefaultPresenceListener.class.getName(), 
				"onUnsubscribe", "err.DefaultPresenceListener.e3", subscription.getOriginatorCommunityName());
	}

	/**
	 * Handles return of success or failure of event.
	 *
	 * @param presenceEvent	Event containing success/failure info
	 */
	public void onNotify(PresenceEventImpl presenceEvent) {
		s_logger.logp(Level.SEVERE, DefaultPresenceListener.class.getName(), 
				"onNotify", "err.DefaultPresenceListener.e4", presenceEvent.getOriginatorCommunityName());
	}

	/**
	 * Get the protocol type for this listener.
	 * 
	 * @return int the protocol type for this listener
	 */
	public int getProtocolType() {
		// Returns 0; this listener declares no protocol type of its own.
		return 0;
	}

	/**
	 * End all work and clean up anything currently in working state.
	 * 
	 */
	public void terminate() {
		// Nothing to be done here
	}
}
