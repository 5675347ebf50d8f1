/*
 * Hands out the three proxy handlers for instant messages, presence notifications and
 * subscriptions; each is created once in a static field, so every factory instance returns the
 * same shared objects.
 */
package com.ibm.rtc.gateway.xmpp.impl;

import com.ibm.rtc.gateway.xmpp.XMPPInstantMessager;
import com.ibm.rtc.gateway.xmpp.XMPPNotifier;
import com.ibm.rtc.gateway.xmpp.XMPPSubscriber;

public class GWXMPPImplFactoryImpl {
	private static XMPPSubscriber _subscriber = new ProxySubscriber();
	
	private static XMPPNotifier _notifier = new ProxyNotifier();
	
	private static XMPPInstantMessager _imer = new ProxyInstantMessager();
	
	public XMPPInstantMessager getXMPPInstantMessager() {
		return _imer;
	}
	
	public XMPPNotifier getXMPPNotifier() {
		return _notifier;
	}
	
	public XMPPSubscriber getXMPPSubscriber() {
		return _subscriber;
	}
}
