/*
 * Round-trips presence documents: createPresenceDocument writes one, PresenceDocSAXParser.parse
 * reads it back, and the first tuple is compared; the second test converts through
 * GeneralConvertor first.
 */
package com.ibm.rtc.gateway.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.rtc.gateway.parsers.GeneralConvertor;
import com.ibm.rtc.gateway.parsers.rpid.RpidPresenceDocument;
import com.ibm.rtc.gateway.parsers.rpid.RpidRTCHandler;

import org.junit.Test;

/**
 * Presence documents as the core writes them (offline presence) and as the connectors convert
 * them.
 */
public class PresenceDocumentTest {

	@Test
	public void createdDocumentReadsBack() throws Exception {
		// With both flags false no activity is written, so activities reads back null.
		RPIDTuple closed = PresenceDocSAXParser.parse(
				PresenceDocSAXParser.createPresenceDocument("bob@b.example.com", "closed", false, false, "")).getAllTuples().get(0);
		assertEquals("closed", closed.basicStatus);
		assertNull(closed.activities);

		// The fourth argument true gives the busy activity; in the second test the third argument
		// gives away.
		RPIDTuple busy = PresenceDocSAXParser.parse(
				PresenceDocSAXParser.createPresenceDocument("bob@b.example.com", "open", false, true, "in a call")).getAllTuples().get(0);
		assertEquals("open", busy.basicStatus);
		assertEquals("busy", busy.activities);
		assertEquals("in a call", busy.note);
	}

	@Test
	public void rpidDocumentConvertsActivityAndNote() throws Exception {
		// The note is passed in already escaped and, after the conversion, reads back as a & b.
		String in = PresenceDocSAXParser.createPresenceDocument("bob@b.example.com", "open", true, false, "a &amp; b");
		String out = (String) GeneralConvertor.getInstance().parse(in, new RpidRTCHandler(new RpidPresenceDocument()));
		RPIDTuple tuple = PresenceDocSAXParser.parse(out).getAllTuples().get(0);
		assertEquals("open", tuple.basicStatus);
		assertEquals("away", tuple.activities);
		assertEquals("a & b", tuple.note);

		// An unfinished document makes the parser throw, which parse turns into null.
		assertNull(GeneralConvertor.getInstance().parse("<presence", new RpidRTCHandler(new RpidPresenceDocument())));
	}
}
