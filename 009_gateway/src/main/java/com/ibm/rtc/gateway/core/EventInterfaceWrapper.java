package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class wraps the PresenceService and ImService classes and provides some simple logic for
 * whether a connector has registered as PRESENCE or IM or both.  This layer
 * will determine how the events will flow from the core to the connector.
 * If a connector registers as PRESENCE then events will go straight to the PresenceService
 * interface on the connector.  If a connector registers as having IM capability then events
 * will go straight to the ImService interface.  If the connector never registers
 * as either PRESENCE or IM then default implementations are used that reject
 * the events.  
 * 
 *
 */
class EventInterfaceWrapper {
	/**
	 * Never null: both fields start with the defaults and go back to them on unregister.
	 */
	private PresenceService _presenceService;
	private ImService _imService;
	/**
	 * Defaults are created once per wrapper and reused after each unregister.
	 */
	private DefaultPresenceService _defaultPresenceService = new DefaultPresenceService();
	private DefaultImService _defaultImService = new DefaultImService();

	private static Logger s_logger = Logger.getLogger(
			EventInterfaceWrapper.class.getName(), 
			LoggerMultiLangUtil.getRsrcBundleName(EventInterfaceWrapper.class));

	
	/**
	 * No-arg Constructor.  Sets up the PresenceService and ImService with default 
	 * implementations. Once a connector registers these default classes will be replaced
	 * by the connector implementations
	 */
	EventInterfaceWrapper() {
		_presenceService = _defaultPresenceService;
		_imService = _defaultImService;
	}
	
	/**
	 * Function to register a connector that implements the PresenceService interface. 
	 * This connector will be the one used to handle incoming presence events from the
	 * core.
	 * 
	 * @param connectorHook Should be an implementation of the 
	 * com.ibm.rtc.gateway.connector.PresenceService interface
	 */
	void registerOnPresence(PresenceService connectorHook) {
		// Replaces only the presence side; the IM side is unchanged.
		_presenceService = connectorHook;
	}
	
	/**
	 * Function to register a connector that implements the ImService interface.
	 * This connector will be the one used to handle incoming IM events from the
	 * core.
	 * 
	 * @param connectorHook Should be an implementation of the 
	 * com.ibm.rtc.gateway.connector.ImService interface
	 */
	void registerOnIm(ImService connectorHook) {
		// Replaces only the IM side; the presence side is unchanged.
		_imService = connectorHook;
	}
	
	/**
	 * Function that unregisters the current connector and replaces it with a dummy
	 * class that's used to reject incoming messages.
	 */
	void unregisterConnector() {
		// Both sides are reset together, even if the connector registered only one of them.
		_presenceService = _defaultPresenceService;
		_imService = _defaultImService;
	}

	/**
	 * Pass an incoming subscribe request from the core to the connector.
	 * 
	 * @param eventImpl The internal subscription event representing the
	 * incoming subscribe request.
	 */
	void subscribe(SubscriptionEventImpl eventImpl) {
		_presenceService.subscribe(eventImpl);
	}

	/**
	 * Pass an incoming fetch request from the core to the connector.
	 * 
	 * @param presImpl The internal presence event representing the
	 * incoming fetch request.
	 */
	void fetch(PresenceEventImpl presImpl) {
		_presenceService.fetch(presImpl);
	}

	/**
	 * Pass an incoming cancel subscribe request from the core to the connector.
	 * 
	 * @param presImpl The internal presence event representing the
	 * incoming cancel subscribe request.
	 */
	void cancelSubscribe(PresenceEventImpl presImpl) {
		_presenceService.cancelSubscribe(presImpl);
	}

	/**
	 * Pass an incoming unsubscribe request from the core to the connector.
	 * 
	 * @param eventImpl The internal subscription event representing the
	 * incoming unsubscribe request.
	 */
	void unsubscribe(SubscriptionEventImpl eventImpl) {
		_presenceService.unsubscribe(eventImpl);
	}

	/**
	 * Pass an incoming notify request from the core to the connector.
	 * 
	 * @param presImpl The internal presence event representing the
	 * incoming notify request.
	 */
	void notify(PresenceEventImpl presImpl) {
		_presenceService.notify(presImpl);
	}

	/**
	 * Pass an incoming IM/session request to the connector
	 * 
	 * @param sessImpl Internal representation of the IM session event.
	 */
	void startSession(SessionEventImpl sessImpl) {
		
		// Only event type 6 is passed on to the connector; any other type is logged and dropped
		// with no reply to the core.
		switch (sessImpl.getEventType()) {
		case 6:
			_imService.startSession(sessImpl);
			break;
		default:
			s_logger.logp(Level.SEVERE, EventInterfaceWrapper.class.getName(), 
					"startSession", "err.EventInterfaceWrapper.e1");
			break;
		}
	}

	/**
	 * Pass an incoming IM request to the connector
	 * 
	 * @param imImpl Internal representation of the IM event.
	 */
	void instantMessage(ImEventImpl imImpl) {
		_imService.instantMessage(imImpl);
	}

	/**
	 * Pass an incoming IM/session request to the connector
	 * 
	 * @param sessImpl Internal representation of the IM session event.
	 */
	void endSession(SessionEventImpl sessImpl) {

		// Only event type 7 is passed on to the connector; any other type is logged and dropped
		// with no reply.
		switch (sessImpl.getEventType()) {
		case 7:
			_imService.endSession(sessImpl);
			break;
		default:
			s_logger.logp(Level.SEVERE, EventInterfaceWrapper.class.getName(), 
					"endSession", "err.EventInterfaceWrapper.e1");
			break;
		}
	}

}
