/*
 * Forwards each received instant message to the messager of the connector registered for the
 * message's community name; error reports are not forwarded.
 */
package com.ibm.rtc.gateway.xmpp.impl;

import com.ibm.rtc.gateway.xmpp.XMPPConnector;
import com.ibm.rtc.gateway.xmpp.XMPPInstantMessager;
import com.ibm.rtc.gateway.xmpp.packet.XMPPMessage;

public class ProxyInstantMessager implements XMPPInstantMessager{
	
	public void messageReceived(XMPPMessage m) {
		XMPPConnector xmppConnector = XMPPConnector.getInstance(m.getXmppCommunityName());
		XMPPInstantMessager imer = xmppConnector.getXMPPInstantMessager();
		imer.messageReceived(m);
	}

	public void error(XMPPMessage p) {
		
	}
}
