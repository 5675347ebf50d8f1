/*
 * Checks that stopping the gateway returns in under five seconds when its XMPP server address
 * names a local port with nothing listening, and that a terminate call then reaches the local
 * connector. The test is skipped unless xmpp.test resolves to 127.0.0.2.
 */
package com.ibm.rtc.gateway.xmpp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ibm.rtc.gateway.core.ejb.CoreStartupBean;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** Stopping the gateway while its XMPP community's peer is down (nothing listens at the peer's port). */
public class XMPPStopTest {

	/**
	 * Binds a system-chosen port on the address, closes the socket and returns that port.
	 * getLocalPort still reports the port after close, and afterwards nothing listens there.
	 */
	private static int freePort(String address) throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(address));
		s.close();
		return s.getLocalPort();
	}

	@Test(timeout = 20000)
	public void stopWithThePeerDownEndsAtOnceAndTerminatesEveryConnector() throws Exception {
		assumeTrue("127.0.0.2".equals(InetAddress.getByName("xmpp.test").getHostAddress()));
		System.setProperty("rtc.endpoint.XMPP_SERVER_ADDRESS", "127.0.0.1:" + freePort("127.0.0.1"));
		LocalConnector.configure(0, freePort("127.0.0.2"));
		CoreStartupBean bean = new CoreStartupBean();
		bean.start();
		Thread.sleep(1000);
		long start = System.currentTimeMillis();
		bean.stop();
		// The five-second bound times only stop, which runs after a one-second pause following
		// start.
		assertTrue(System.currentTimeMillis() - start < 5000);
		LocalConnector.INSTANCE.await("terminate");
	}
}
