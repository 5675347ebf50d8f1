/*
 * Checks that the sample's filters change data on its way in. After the extension manager instance
 * is obtained, a map value put through the session reads back with the configured put suffix. A
 * channel message reads back with the configured message suffix in a JSON update.
 */
package com.ibm.rtc.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.rtc.polled.RealTimeSession;
import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.ext.ExtManager;

/** The sample, registered for the filter extension points by its plugin.xml, acts on map puts and channel messages. */
public class SampleFilterTest {

	@Test
	public void filtersMapPutsAndChannelMessages() throws Exception {
		ExtManager.getInstance();
		// The suffixes the sample appends, "!" to put values and "?" to channel messages, so "v"
		// reads back as "v!" and "hi" as "hi?".
		Sample.props.setProperty("filterMapPut", "!");
		Sample.props.setProperty("filterChannelMessage", "?");
		try {
			RealTimeSession rs = RealTimeSessionFactory.getInstanceWithMap("s-sample", "m");
			rs.setMapAttribute("m", "k", "v");
			assertEquals("v!", rs.getMapAttribute("m", "k"));
			rs.addChannel(10, "ch", 60000);
			rs.sendMessage("ch", "hi");
			// Read through a reset selector in JSON and decoded as UTF-8, so the filtered message
			// can be searched for as plain text.
			String update = new String(rs.getUpdate(rs.createResetSelector(), "json", false, false).toBytes(), "UTF-8");
			assertTrue(update, update.contains("\"value\":\"hi?\""));
		} finally {
			// Sample.props and the session factory are static, so both properties are removed and
			// the session deleted even when an assertion fails; otherwise they would carry into
			// other tests.
			Sample.props.remove("filterMapPut");
			Sample.props.remove("filterChannelMessage");
			RealTimeSessionFactory.deleteSession("s-sample");
		}
	}
}
