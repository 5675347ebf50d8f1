/*
 * Routes presence and IM events to whichever PresenceListener and ImListener are currently
 * installed, falling back to the default listeners created with the wrapper. The setters swap in a
 * caller's listeners and unsetListener restores the defaults, so the forwarding methods always
 * have a target unless a setter is passed null. Session start and end events are also checked by
 * type before being forwarded.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

class EventListenerWrapper {
	
	private static final String s_className = EventListenerWrapper.class.getName();
	
	private PresenceListener _presenceListener;
	private ImListener _imListener;
	
	/**
	 * Created once per wrapper and reused by both the constructor and unsetListener, so resetting
	 * does not allocate new default listeners.
	 */
	private DefaultPresenceListener _defaultPresenceListener = new DefaultPresenceListener();
	private DefaultImListener _defaultImListener = new DefaultImListener();
	
	private static Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(EventListenerWrapper.class ));

	EventListenerWrapper() {
		_presenceListener = _defaultPresenceListener;
		_imListener = _defaultImListener;
	}
	
	void setPresenceListener(PresenceListener presenceListener) {
		_presenceListener = presenceListener;
	}
	
	void setImListener(ImListener imListener) {
		_imListener = imListener;
	}
	
	void unsetListener() {
		_presenceListener = _defaultPresenceListener;
		_imListener = _defaultImListener;
	}
	
	void onSubscribe(SubscriptionEventImpl subscriptionEvent) {
		_presenceListener.onSubscribe(subscriptionEvent);
	}
	
	void onFetch(PresenceEventImpl presenceEvent) {
		_presenceListener.onFetch(presenceEvent);
	}
	
	void onUnsubscribe(SubscriptionEventImpl subscriptionEvent) {
		_presenceListener.onUnsubscribe(subscriptionEvent);
	}
	
	void onNotify(PresenceEventImpl presenceEvent) {
		_presenceListener.onNotify(presenceEvent);
	}
	
	void onStartSession(SessionEventImpl startSessionEvent) {
		// Only event type 6 reaches the IM listener; any other type is dropped and logged as
		// SEVERE under a resource-bundle key rather than a literal message.
		switch (startSessionEvent.getEventType()) {
		case 6: // start session event
			_imListener.onStartSession(startSessionEvent);
			break;
		default:
			s_logger.logp(Level.SEVERE, s_className, "onStartSession", "EventInterfaceWrapper.e1");
			break;
		}
	}
	
	void onInstantMessage(ImEventImpl instantMessageEvent) {
		_imListener.onInstantMessage(instantMessageEvent);
	}
	
	void onEndSession(SessionEventImpl endSessionEvent) {
		// Same guard as onStartSession, except that the accepted type is 7.
		switch (endSessionEvent.getEventType()) {
		case 7: // end session event
			_imListener.onEndSession(endSessionEvent);
			break;
		default:
			s_logger.logp(Level.SEVERE, s_className, "onEndSession", "EventInterfaceWrapper.e1");
			break;
		}
	}
}
