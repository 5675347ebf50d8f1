/*
 * Stands in for a connector that has no presence support registered. Each request is logged under
 * its own message key. Every request except cancelSubscribe is then marked with status 2 and a
 * message naming the destination community, and handed back to the core's matching result method
 * so the requester gets a reply. cancelSubscribe only logs.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DefaultPresenceService defines default behavior for events incoming from the
 * core: each event is rejected as not supported and returned to the core.
 * Implements {@link PresenceService PresenceService} interface.
 * 
 * @see PresenceService
 * 
 * 
 */

class DefaultPresenceService implements PresenceService {

	/**
	 * ERROR_MSG_1 and ERROR_MSG_2 surround the destination name, so a destination "alpha" gives
	 * "The designated alpha connector does not support this action".
	 */
	private final static String ERROR_MSG_1 = "The designated ";

	private final static String ERROR_MSG_2 = " connector does not support this action";

	/**
	 * Taken from CoreImpl.getInstance when the object is built; every reply is handed to it.
	 */
	private CoreImpl _core = CoreImpl.getInstance();

	private static Logger s_logger = Logger.getLogger(
			DefaultPresenceService.class.getName(), 
			LoggerMultiLangUtil.getRsrcBundleName(DefaultPresenceService.class));

	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.PresenceService#subscribe(com.ibm.rtc.gateway.events.SubscriptionEventImpl)
	 */
	public void subscribe(
			SubscriptionEventImpl subEvent) {
		StringBuffer errorMsg = new StringBuffer(ERROR_MSG_1);
		errorMsg.append(subEvent.getDestinationCommunityName()).append(
				ERROR_MSG_2);
		s_logger.logp(Level.SEVERE, DefaultPresenceService.class.getName(),
				"subscribe", "err.DefaultPresenceService.e1", subEvent
						.getDestinationCommunityName());

		// The status has to be on the event before it is handed back, so the result method sees
		// the rejection.
		subEvent.setEventStatus(2, errorMsg
				.toString());

		// The rejected subscription goes back as a subscribe result rather than being forwarded
		// anywhere.
		_core.onSubscribe(subEvent);
	}

	public void fetch(PresenceEventImpl presEvent) {
		StringBuffer errorMsg = new StringBuffer(ERROR_MSG_1);
		errorMsg.append(presEvent.getDestinationCommunityName()).append(
				ERROR_MSG_2);
		s_logger.logp(Level.SEVERE, DefaultPresenceService.class.getName(),
				"fetch", "err.DefaultPresenceService.e2", presEvent
						.getDestinationCommunityName());

		presEvent.setEventStatus(2,
				errorMsg.toString());
		_core.onFetch(presEvent);
	}

	/**
	 * Unlike the other requests, cancelSubscribe sets no status and sends no reply; it only logs.
	 */
	public void cancelSubscribe(
			PresenceEventImpl presEvent) {

		s_logger.logp(Level.SEVERE, DefaultPresenceService.class.getName(),
				"cancelSubscribe", "err.DefaultPresenceService.e5", presEvent
						.getDestinationCommunityName());

	}

	public void unsubscribe(
			SubscriptionEventImpl subEvent) {
		StringBuffer errorMsg = new StringBuffer(ERROR_MSG_1);
		errorMsg.append(subEvent.getDestinationCommunityName()).append(
				ERROR_MSG_2);
		s_logger.logp(Level.SEVERE, DefaultPresenceService.class.getName(),
				"unsubscribe", "err.DefaultPresenceService.e3", subEvent
						.getDestinationCommunityName());

		subEvent.setEventStatus(2, errorMsg
				.toString());

		// A rejected unsubscribe is answered through onUnsubscribe, just as a rejected subscribe
		// is answered through onSubscribe.
		_core.onUnsubscribe(subEvent);

	}

	public void notify(PresenceEventImpl presEvent) {
		StringBuffer errorMsg = new StringBuffer(ERROR_MSG_1);
		errorMsg.append(presEvent.getDestinationCommunityName()).append(
				ERROR_MSG_2);
		s_logger.logp(Level.SEVERE, DefaultPresenceService.class.getName(),
				"notify", "err.DefaultPresenceService.e4", presEvent
						.getDestinationCommunityName());

		presEvent.setEventStatus(2,
				errorMsg.toString());

		_core.onNotify(presEvent);
	}

	/**
	 * Get the protocol type for this service.
	 * 
	 * @return int the protocol type for this service
	 */
	public int getProtocolType() {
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
