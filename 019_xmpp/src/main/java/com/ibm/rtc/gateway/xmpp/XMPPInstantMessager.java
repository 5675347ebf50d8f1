/*
 * Callbacks that take an XMPP message packet, one for receipt and one for errors.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.xmpp.packet.XMPPMessage;

public interface XMPPInstantMessager {
	void messageReceived(XMPPMessage from);
	
	void error(XMPPMessage packet);
}
