/*
 * Declares one callback that is handed a received XMPP IQ packet.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.xmpp.packet.XMPPIq;

public interface XMPPInfoQuery {
	
	void iqReceived(XMPPIq query);
	
}
