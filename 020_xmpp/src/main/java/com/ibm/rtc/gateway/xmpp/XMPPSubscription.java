/*
 * Serializable pair of a presence packet's subscription key and a node string, both fixed at
 * construction and readable only through getters.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;

import java.io.Serializable;

public class XMPPSubscription implements Serializable{
	private static final long serialVersionUID = 4949509653186401093L;
	private String _key;
	private String _node;
	
	public XMPPSubscription(XMPPPresence aPac, String aNode) {
		_key = aPac.getSubscriptionKey();
		_node = aNode;
	}
	
	public String getKey(){
		return _key;
	}
	
	public String getNode(){
		return _node;
	}
}
