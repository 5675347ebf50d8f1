package com.ibm.rtc.gateway.yahoo;

import com.ibm.rtc.gateway.nativesip.GatewayRun;

import org.junit.After;
import org.junit.Test;

/**
 * Two communities of YahooConnector, on peers at 127.0.0.2 and 127.0.0.3: once a Yahoo connector
 * registers its servers, requests are told apart by the address they come from; a page-mode
 * MESSAGE crosses.
 */
public class YahooConnectorJobTest {
	private GatewayRun _gw;

	@After
	public void stop() {
		_gw.close();
	}

	@Test(timeout = 60000)
	public void pageModeMessageCrossesByAddress() throws Exception {
		String yahoo = YahooConnector.class.getName();
		_gw = new GatewayRun(yahoo, "127.0.0.2", yahoo, "127.0.0.3", "-Dkeepalive=false");
		Process pagee = _gw.peer("pagee.xml", "127.0.0.3", _gw.portB, false);
		Process pager = _gw.peer("pager.xml", "127.0.0.2", _gw.portA, true);
		_gw.assertPassed(pager, "sender at 127.0.0.2");
		_gw.assertPassed(pagee, "receiver at 127.0.0.3");
	}
}
