/*
 * Unit checks of the polled engine, each on objects made for it: FormatValidator's length and
 * character limits, Selector encoding, cloning and removal, XML update escaping, saving a
 * StatefulRealTimeSession through PersistenceManager, updates counted from a client's selector, a
 * session rebuilt after the shared cache dropped it, listener notification, and the purge of a
 * PolledChannel. Two helpers build strings of a given length and expect InvalidFormatException
 * from one of three validators.
 */
package com.ibm.rtc.polled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Rules of the polled engine: format limits, selectors, session persistence. */
public class PolledRulesTest {

	/**
	 * n copies of c, used to hit a limit exactly and one past it.
	 */
	private static String text(char c, int n) {
		char[] a = new char[n];
		Arrays.fill(a, c);
		return new String(a);
	}

	/**
	 * kind picks the validator, container or key by name and anything else the value one; fail
	 * reports the accepted input by its length rather than the long text.
	 */
	private static void refused(String kind, String s) {
		try {
			if (kind.equals("container")) FormatValidator.validateContainerName(s);
			else if (kind.equals("key")) FormatValidator.validateKey(s);
			else FormatValidator.validateValue(s);
			fail(kind + " accepted: " + s.length());
		} catch (InvalidFormatException expected) {
		}
	}

	@Test
	public void formatLimits() throws Exception {
		// Limits are inclusive: 256 characters pass for a container name and 257 fail, with the
		// same step at 512/513 for keys and 2048/2049 for values.
		FormatValidator.validateContainerName(text('c', 256));
		refused("container", text('c', 257));
		// A space, double quote, slash or backslash in a name is refused, and so is the empty
		// name.
		for (String bad : new String[] { "a b", "a\"b", "a/b", "a\\b", "" }) refused("container", bad);
		FormatValidator.validateKey(text('k', 512));
		refused("key", text('k', 513));
		FormatValidator.validateValue(text('v', 2048));
		refused("value", text('v', 2049));
	}

	@Test
	public void selectorMapSurvivesTheCookie() throws Exception {
		Selector s1 = new Selector();
		s1.addDescriptor("UserMap", 3);
		s1.addDescriptor("m", 7);
		s1.setVersion(12);
		Selector s2 = new Selector();
		s2.addDescriptor("l", 1);
		s2.setVersion(2);
		Map<String, Selector> map = new LinkedHashMap<String, Selector>();
		map.put("s1", s1);
		map.put("s2", s2);
		Map<String, Selector> back = Selector.decode(Selector.encode(map));
		assertEquals(map, back);
		// toString lists descriptors as name:version in insertion order, then the selector's own
		// version.
		assertEquals("UserMap:3;m:7;12", back.get("s1").toString());
	}

	@Test
	public void removingAnAbsentContainerLeavesTheSelectorAsItWas() {
		Selector s = new Selector();
		s.addDescriptor("m", 7);
		// The clone taken first must still equal the selector after an absent name is removed;
		// removing m afterwards shows removal works on a present name.
		Selector before = s.getClone();
		s.removeDescriptor("absent");
		assertEquals(before, s);
		s.removeDescriptor("m");
		assertEquals(false, s.contains("m"));
	}

	/** Each update document holds its own session's items, escaped so that it parses back to them. */
	@Test
	public void xmlUpdatesAreWellFormedAndKeepToTheirSession() throws Exception {
		XMLInterpreter a = new XMLInterpreter();
		XMLInterpreter b = new XMLInterpreter();
		// Two interpreters are filled side by side to show neither's items end up in the other's
		// text.
		a.beginContainer("sa", "m", "map", 0, 0);
		b.beginContainer("sb", "m", "map", 0, 0);
		// The key holds quote and markup characters and the value the CDATA end sequence; the
		// parsed add element must give both back unchanged.
		a.itemAdded("m", "k\"<&>", "v]]>w", 1, 1);
		b.itemAdded("m", "other", "a value of sb", 1, 1);
		a.itemRemoved("m", "gone", "old", 2, 2);
		a.endContainer("m");
		String xml = a.toString();
		assertEquals(xml, false, xml.contains("a value of sb"));
		Element add = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("add").item(0);
		assertEquals("k\"<&>", add.getAttribute("key"));
		assertEquals("v]]>w", add.getTextContent());
	}

	@Test
	public void sessionIsSavedAndRestored() throws Exception {
		StatefulRealTimeSession session = new StatefulRealTimeSession("persisted");
		session.addMap(10, "m", 0);
		session.setMapAttribute("m", "k", "v");
		session.addList(10, "l");
		session.addListItem("l", "item");
		Object stored = session.getMapAttribute("m", "k");
		PersistenceManager pm = PersistenceManager.createPersistenceManager();
		// save must report true; get with false must then return a session holding the same map
		// value and the list.
		assertEquals(true, pm.save(session, true));
		StatefulRealTimeSession restored = pm.get("persisted", false);
		assertNotNull(restored);
		assertEquals(stored, restored.getMapAttribute("m", "k"));
		assertEquals(true, restored.containerMap.containsKey("l"));
		// The delete count is folded to 1 or 0, so the assertion only needs it to be positive.
		assertEquals(1, pm.deleteSession("persisted") > 0 ? 1 : 0);
		assertEquals(null, pm.get("persisted", false));
	}

	@Test
	public void updatesStartAtTheClientsSelector() throws Exception {
		StatefulRealTimeSession session = new StatefulRealTimeSession("versions");
		session.addMap(10, "m", 0);
		session.setMapAttribute("m", "a", "1");
		// A reset selector asks for everything, so the first update holds a; its updated selector
		// marks what the client has seen, and the next update from it holds b alone.
		UpdateInterpreter first = session.getUpdate(session.createResetSelector(), "json", false, false);
		assertEquals(true, new String(first.toBytes(), "UTF-8").contains("\"key\":\"a\""));
		session.setMapAttribute("m", "b", "2");
		String next = new String(session.getUpdate(first.getUpdatedSelector(), "json", false, false).toBytes(), "UTF-8");
		assertEquals(next, true, next.contains("\"key\":\"b\"") && !next.contains("\"key\":\"a\""));
		// A selector claiming version 99 for m, beyond what the session has reached, must be
		// refused with InvalidVersionException naming that container.
		Selector ahead = first.getUpdatedSelector().getClone();
		ahead.updateDescriptor("m", 99);
		session.setMapAttribute("m", "c", "3");
		try {
			session.getUpdate(ahead, "json", false, false);
			fail("a selector ahead of the session");
		} catch (InvalidVersionException expected) {
			assertEquals("m", expected.getContainerName());
		}
	}

	@Test
	public void sessionLeftByTheCacheComesBackFromTheDatabase() throws Exception {
		RealTimeSession rs = RealTimeSessionFactory.getInstanceWithMap("s-dormant", "m");
		rs.setMapAttribute("m", "k", "v");
		Object stored = rs.getMapAttribute("m", "k");
		// The map factory must be the Dynacache wrapper, or the invalidation below would not touch
		// the store holding the session.
		assertEquals(true, MapFactory.createMap() instanceof DynacacheWrapper);
		// the shared cache lets the session go, as it does when nobody uses it
		((com.ibm.websphere.cache.DistributedMap) new javax.naming.InitialContext().lookup(DynacacheWrapper.RTC4WEB_CACHE))
				.invalidate("s-dormant");
		// The session must come back as a different object holding the same value.
		RealTimeSession back = RealTimeSessionFactory.getInstance("s-dormant");
		assertNotNull(back);
		assertEquals(false, back == rs);
		assertEquals(stored, back.getMapAttribute("m", "k"));
	}

	@Test
	public void everyListenerHearsAChange() throws Exception {
		StatefulRealTimeSession session = new StatefulRealTimeSession("listeners");
		session.addMap(10, "m", 0);
		final List<String> heard = new ArrayList<String>();
		for (final String name : new String[] { "first", "second" }) {
			// Both listeners are added in order; one change must reach both, in that order.
			session.getUpdateListeners().add(new RealTimeSessionListener() {
				public void changeOccured(String sid, Selector selector) {
					heard.add(name);
				}
			});
		}
		session.setMapAttribute("m", "k", "v");
		assertEquals(Arrays.asList("first", "second"), heard);
	}

	@Test
	public void channelKeepsMessagesForItsOwnTimeOut() throws Exception {
		// A message time-out of 1000 ms: the first message is 2.3 s old at the read and gone, the
		// second 0.8 s old and kept.
		PolledChannel channel = new PolledChannel("s-short", 10, "ch", 1000);
		channel.addMessage("first");
		Thread.sleep(1500);
		channel.addMessage("second");
		Thread.sleep(800); // the purge planned by the first message has run
		CollectingInterpreter ui = new CollectingInterpreter();
		channel.getUpdate("s-short", 0, ui);
		assertEquals(Arrays.asList("second"), ui.getAddedItems("s-short", "ch"));
	}
}
