/*
 * Routes subscription requests to per-community handlers. Probe, subscribe, unavailable and
 * unsubscribe each resolve the connector from the presence's XMPP community name and invoke the
 * same method on that connector's subscriber, so one shared proxy can serve every community.
 */
package com.ibm.rtc.gateway.xmpp.impl;

import com.ibm.rtc.gateway.xmpp.XMPPConnector;
import com.ibm.rtc.gateway.xmpp.XMPPSubscriber;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;

public class ProxySubscriber implements XMPPSubscriber{
	
	public void probe(XMPPPresence presence) {
		// The community name carried by the presence picks the target, so presences for different
		// communities go to different subscribers.
		XMPPConnector xmppConnector = XMPPConnector.getInstance(presence.getXmppCommunityName());
		XMPPSubscriber subscriber = xmppConnector.getXMPPSubscriber();
		subscriber.probe(presence);
	}

	public void subscribe(XMPPPresence presence) {
		XMPPConnector xmppConnector = XMPPConnector.getInstance(presence.getXmppCommunityName());
		XMPPSubscriber subscriber = xmppConnector.getXMPPSubscriber();
		subscriber.subscribe(presence);
	}

	public void unavailable(XMPPPresence presence) {
		XMPPConnector xmppConnector = XMPPConnector.getInstance(presence.getXmppCommunityName());
		XMPPSubscriber subscriber = xmppConnector.getXMPPSubscriber();
		subscriber.unavailable(presence);
	}

	public void unsubscribe(XMPPPresence presence) {
		XMPPConnector xmppConnector = XMPPConnector.getInstance(presence.getXmppCommunityName());
		XMPPSubscriber subscriber = xmppConnector.getXMPPSubscriber();
		subscriber.unsubscribe(presence);
	}
}
