/*
 * Runs STSipConnector for community b against a sipp presentity and checks the presence formats on
 * both sides. A separate unit check runs a status message through the RPID-to-STSip conversion.
 */
package com.ibm.rtc.gateway.stsip;

import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.nativesip.GatewayRun;
import com.ibm.rtc.gateway.nativesip.NativeSipConnector;
import com.ibm.rtc.gateway.parsers.GeneralConvertor;
import com.ibm.rtc.gateway.parsers.rpid.RpidRTCHandler;

import org.junit.After;
import org.junit.Test;

/**
 * STSipConnector loads from configuration and speaks its own presence dialect: it asks its peer for
 * CPIM-PIDF, and the peer's CPIM-PIDF status reaches a SIP/SIMPLE watcher as PIDF with RPID.
 */
public class STSipConnectorTest {
	private GatewayRun _gw;

	@After
	public void stop() {
		// The guard covers a constructor that failed before _gw was assigned.
		if (_gw != null)
			_gw.close();
	}

	@Test(timeout = 60000)
	public void presenceIsConvertedBetweenDialects() throws Exception {
		_gw = new GatewayRun(NativeSipConnector.class.getName(), "127.0.0.1", STSipConnector.class.getName(),
				"127.0.0.1", "-Dkeepalive=false");
		// The presentity peer is told which Content-Type to put on its NOTIFY, here CPIM-PIDF.
		Process notifier = _gw.peer("notifier.xml", "127.0.0.1", _gw.portB, false, "-key", "ctype", "application/cpim-pidf+xml");
		Process subscriber = _gw.peer("subscriber.xml", "127.0.0.1", _gw.portA, true);
		_gw.assertPassed(subscriber, "SIP/SIMPLE watcher in a");
		_gw.assertPassed(notifier, "presentity in b");
		// The Accept header in b's trace shows that the connector's SUBSCRIBE asked for CPIM-PIDF.
		assertTrue(_gw.trace("notifier.xml", _gw.portB).contains("Accept: application/cpim-pidf+xml"));
		String watcher = _gw.trace("subscriber.xml", _gw.portA);
		// In a's trace, the watcher must get plain PIDF that carries the status note as an RPID
		// element.
		assertTrue(watcher, watcher.contains("Content-Type: application/pidf+xml")
				&& watcher.contains("<rpid:note>at my desk</rpid:note>"));
	}

	@Test
	public void statusMessageWithAmpersandStaysText() {
		// The status text goes in already escaped, as R&amp;D.
		String rpid = PresenceDocSAXParser.createPresenceDocument("bob@b.example.com", "open", false, false, "R&amp;D meeting");
		String doc = (String) GeneralConvertor.getInstance().parse(rpid, new RpidRTCHandler(new STSipPresenceDocument()));
		// After conversion the entity must still be escaped, and not written as a raw ampersand.
		assertTrue(doc, doc.contains("<sametime:sametime_status_message>R&amp;D meeting</sametime:sametime_status_message>"));
	}
}
