package com.ibm.rtc.gateway.yahoo;

import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.parsers.GeneralConvertor;
import com.ibm.rtc.gateway.parsers.rpid.RpidPresenceDocument;

import org.junit.Test;

/**
 * The Yahoo presence dialect: a Yahoo peer's activities reach the core as RPID with Yahoo's fixed
 * status texts (busy as away).
 */
public class YahooPresenceDialectTest {

	/**
	 * Wraps one activity element in an open PIDF presence with a person element, and returns the
	 * handler's parse result cast to String.
	 */
	private static String fromYahoo(String activity) {
		String doc = "<presence xmlns='urn:ietf:params:xml:ns:pidf' xmlns:dm='urn:ietf:params:xml:ns:pidf:data-model'"
				+ " xmlns:rpid='urn:ietf:params:xml:ns:pidf:rpid' entity='sip:bob@y.example.com'><tuple id='t1'><status>"
				+ "<basic>open</basic></status></tuple><dm:person id='p1'><rpid:activities><rpid:" + activity
				+ "/></rpid:activities></dm:person></presence>";
		return (String) GeneralConvertor.getInstance().parse(doc, new YahooOutPresenceDocHandler(new RpidPresenceDocument()));
	}

	@Test
	public void yahooActivitiesGetYahooTexts() {
		String phone = fromYahoo("on-the-phone");
		assertTrue(phone, phone.contains("on-the-phone") && phone.contains("On the Phone"));
		String busy = fromYahoo("busy");
		assertTrue(busy, busy.contains("away") && busy.contains("Busy") && !busy.contains("rpid:busy"));
		String away = fromYahoo("away");
		assertTrue(away, away.contains("I am Away"));
	}
}
