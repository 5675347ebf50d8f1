package com.ibm.rtc.gateway.nativesip;

import org.junit.After;
import org.junit.Test;

/**
 * The connectivity probe: a 2xx to the probing SUBSCRIBE reports the community connected to the
 * core; once connected, a third failure in a row (here 503) reports it disconnected.
 */
public class KeepAliveTest {
	private GatewayRun _gw;

	@After
	public void stop() {
		_gw.close();
	}

	@Test(timeout = 90000)
	public void probeReportsCommunityUpThenDown() throws Exception {
		String nativeSip = NativeSipConnector.class.getName();
		_gw = new GatewayRun(nativeSip, "127.0.0.1", nativeSip, "127.0.0.1", "-Dsip.minute.ms=1500");
		Process up = _gw.peer("keepalive_ok.xml", "127.0.0.1", _gw.portA, false);
		_gw.assertPassed(up, "probe answered 200");
		_gw.waitForLog("Community a is connected", 10);
		Process down = _gw.peer("keepalive_busy.xml", "127.0.0.1", _gw.portA, false, "-m", "3");
		_gw.assertPassed(down, "probes answered 503");
		_gw.waitForLog("Community a is disconnected", 10);
	}
}
