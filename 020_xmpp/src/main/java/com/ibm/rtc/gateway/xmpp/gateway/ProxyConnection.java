/*
 * Stands in the domain-to-gateway table for one community on a cluster node: each outgoing packet
 * is stamped with the community name and forwarded through the service's single internal proxy
 * gateway, whose availability it also reports.
 */
package com.ibm.rtc.gateway.xmpp.gateway;

import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;

/**
 * gateway connection to a proxy server
 */
public class ProxyConnection extends XMPPGatewayToProxy {

	private String communityName;
	private static final long serialVersionUID = 207589394252859188L;
	
	public ProxyConnection(String communityName){
		this.communityName = communityName;
	}
	
	/**
	 * Sends packet to proxy
	 */
	@Override
	public void sendPacket(XMPPPacket packet) {
		packet.setXmppCommunityName( communityName);
		XMPPGateway proxy = XMPPGatewayService.getInstance().getInternalGateway();
		proxy.sendPacket(packet);
	}
	
	public boolean isAvailable(){
		XMPPGateway proxy = XMPPGatewayService.getInstance().getInternalGateway();
		return proxy.isAvailable();
	}

}
