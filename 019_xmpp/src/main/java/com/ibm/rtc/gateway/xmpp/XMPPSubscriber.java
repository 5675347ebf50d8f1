/*
 * Callbacks that take an XMPP presence packet for probe, subscribe, unsubscribe and unavailable
 * requests.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;

public interface XMPPSubscriber {

	void probe(XMPPPresence packet);
	
	void unavailable(XMPPPresence packet);
	
	void subscribe(XMPPPresence packet);
	
	void unsubscribe(XMPPPresence packet);
}
