/*
 * Callbacks that take an XMPP presence packet, one each for a notification, subscribed,
 * unsubscribed, unavailable or error outcome.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;

public interface XMPPNotifier {
	void notify(XMPPPresence packet);
	
	void subscribed(XMPPPresence packet);
	
	void unavailable(XMPPPresence packet);
	
	void error(XMPPPresence packet);
	
	void unsubscribed(XMPPPresence packet);
}
