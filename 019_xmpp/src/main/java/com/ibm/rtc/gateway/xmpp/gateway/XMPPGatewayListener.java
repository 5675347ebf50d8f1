/*
 * Callbacks through which a gateway reports its server connection going up or down and hands over
 * received message, presence and iq stanzas.
 */
package com.ibm.rtc.gateway.xmpp.gateway;

import com.ibm.rtc.gateway.xmpp.packet.XMPPIq;
import com.ibm.rtc.gateway.xmpp.packet.XMPPMessage;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;

public interface XMPPGatewayListener {
	/**
	 * XMPPGateway skips this call when its pending error condition is "connection-timeout";
	 * reading that condition also clears it.
	 */
	public void serverDisconnected(String server);
	public void serverConnected(String server);
	public void messageReceived(XMPPMessage packet);
	public void presenceReceived(XMPPPresence packet);
	public void iqReceived(XMPPIq packet);
}
