/*
 * A presence event with no extra state. No constructor takes a user status, so the document stays
 * null until setUserStatus is called.
 */
package com.ibm.rtc.gateway.events;

/**
 * A subscribe or unsubscribe event.
 */
public class SubscriptionEventImpl extends PresenceEventImpl {

	private static final long serialVersionUID = 1L;

	public SubscriptionEventImpl(Object source, int eventType, String sessionID, String requestID,
			UserImpl originatorUser, UserImpl destinationUser) {
		super(source, eventType, sessionID, requestID, originatorUser, destinationUser);
	}

	public SubscriptionEventImpl(SubscriptionEventImpl other) {
		super(other);
	}
}
