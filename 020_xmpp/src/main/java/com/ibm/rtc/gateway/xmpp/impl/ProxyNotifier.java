/*
 * Routes presence notifications to per-community handlers. For notify, subscribed and unavailable
 * it looks up the connector by the presence's community name and calls the same method on that
 * connector's notifier. Unsubscribed and error presences are not forwarded.
 */
package com.ibm.rtc.gateway.xmpp.impl;

import com.ibm.rtc.gateway.xmpp.XMPPConnector;
import com.ibm.rtc.gateway.xmpp.XMPPNotifier;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;

public class ProxyNotifier implements XMPPNotifier{

	public void notify(XMPPPresence presence) {
		// The connector is looked up on every call rather than cached, so each presence reaches
		// whichever community it names.
		XMPPConnector xmppConnector = XMPPConnector.getInstance(presence.getXmppCommunityName());
		XMPPNotifier notifier = xmppConnector.getXMPPNotifier();
		notifier.notify(presence);
	}

	public void subscribed(XMPPPresence presence) {
		XMPPConnector xmppConnector = XMPPConnector.getInstance(presence.getXmppCommunityName());
		XMPPNotifier notifier = xmppConnector.getXMPPNotifier();
		notifier.subscribed(presence);
	}

	public void unavailable(XMPPPresence presence) {
		XMPPConnector xmppConnector = XMPPConnector.getInstance(presence.getXmppCommunityName());
		XMPPNotifier notifier = xmppConnector.getXMPPNotifier();
		notifier.unavailable(presence);
	}
	
	public void unsubscribed(XMPPPresence presence) {
		
	}

	public void error(XMPPPresence presence) {
		
	}
}
