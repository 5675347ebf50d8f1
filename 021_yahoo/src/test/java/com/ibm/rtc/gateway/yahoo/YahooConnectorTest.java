package com.ibm.rtc.gateway.yahoo;

import com.ibm.rtc.gateway.nativesip.GatewayRun;

import org.junit.After;
import org.junit.Test;

/**
 * Two communities of YahooConnector, on peers at 127.0.0.2 and 127.0.0.3: once a Yahoo connector
 * registers its servers, requests are told apart by the address they come from; page-mode
 * MESSAGEs cross both ways.
 */
public class YahooConnectorTest {
	private GatewayRun _gw;

	@After
	public void stop() {
		_gw.close();
	}

	@Test(timeout = 60000)
	public void pageModeMessagesCrossByAddress() throws Exception {
		String yahoo = YahooConnector.class.getName();
		_gw = new GatewayRun(yahoo, "127.0.0.2", yahoo, "127.0.0.3", "-Dkeepalive=false");
		Process alice = _gw.peer("pagee.xml", "127.0.0.2", _gw.portA, false);
		Process bob = _gw.peer("pagee_reply.xml", "127.0.0.3", _gw.portB, false);
		Process pager = _gw.peer("pager.xml", "127.0.0.2", GatewayRun.freePort(), true);
		// Each peer is checked with a label that names it when it fails.
		_gw.assertPassed(pager, "alice's sender at 127.0.0.2");
		_gw.assertPassed(bob, "bob at 127.0.0.3, who answers");
		_gw.assertPassed(alice, "alice's receiver at 127.0.0.2");
	}
}
