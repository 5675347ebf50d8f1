package com.ibm.rtc.gateway.messageDialog;

import com.ibm.rtc.gateway.nativesip.GatewayRun;
import com.ibm.rtc.gateway.nativesip.NativeSipConnector;

import org.junit.After;
import org.junit.Test;

/**
 * MessageDialogSipConnector and LCSConnector load from configuration (peers told apart by address,
 * 127.0.0.2 and 127.0.0.3) and carry presence and session-mode IM from a SIP/SIMPLE community.
 */
public class MessageDialogConnectorsTest {
	private GatewayRun _gw;

	@After
	public void stop() {
		// Closing after each test frees the gateway before the next one starts.
		_gw.close();
	}

	private void presenceAndIm(String connector) throws Exception {
		_gw = new GatewayRun(NativeSipConnector.class.getName(), "127.0.0.2", connector, "127.0.0.3", "-Dkeepalive=false");
		// The answering peers in b, notifier and callee, are started before the peers in a that
		// begin each exchange.
		Process notifier = _gw.peer("notifier.xml", "127.0.0.3", _gw.portB, false, "-key", "ctype", "application/pidf+xml");
		Process subscriber = _gw.peer("subscriber.xml", "127.0.0.2", _gw.portA, true);
		_gw.assertPassed(subscriber, "watcher in a");
		_gw.assertPassed(notifier, "presentity in b");
		Process callee = _gw.peer("im_callee.xml", "127.0.0.3", _gw.portB, false);
		Process caller = _gw.peer("im_caller.xml", "127.0.0.2", _gw.portA, true);
		_gw.assertPassed(caller, "caller in a");
		_gw.assertPassed(callee, "callee in b");
	}

	@Test(timeout = 90000)
	public void messageDialogConnector() throws Exception {
		presenceAndIm(MessageDialogSipConnector.class.getName());
	}

	@Test(timeout = 90000)
	public void lcsConnector() throws Exception {
		presenceAndIm(LCSConnector.class.getName());
	}
}
