/*
 * Runs the web application in an embedded Jetty on a free port once for the class, then drives its
 * servlets over HTTP as browsers would. Each Client keeps its own cookie store, sends the nonce
 * received on join as a header, optionally adds basic credentials, and records the last status.
 * The tests cover joining, polling, aborting a waiting poll, leaving, and updates in json, jsonp
 * and xml. They also cover map, list and channel changes, bringing an idle session back from
 * persistence, ejection, refusal without a join, the configuration MBean, and shutdown of a
 * separate server process. The ejection timeout is set to 2 seconds before the server starts,
 * because the ejection test waits for it to pass.
 */
package com.ibm.rtc.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.config.Configuration;
import com.ibm.rtc.polled.DynacacheWrapper;
import com.ibm.rtc.polled.PersistenceManager;
import com.ibm.websphere.cache.DistributedMap;

/** What the web application does, through its servlets in Jetty as a client calls them. */
public class RtcWebTest {

	/**
	 * Shared by all tests; created in start and stopped in stop.
	 */
	static Server server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		Configuration.getConfiguration().set("rtc4web.ejectionTimeout", 2);
		// Port 0 lets the connector choose a free port; base is built from the port actually
		// bound.
		server = JettyStart.start(0, "030_servlet/src/main/webapp");
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rtc";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** One browser: its own cookies, nonce and, when signed in, basic credentials. */
	static class Client {
		final BasicCookieStore cookies = new BasicCookieStore();
		final CloseableHttpClient http = HttpClients.custom().setDefaultCookieStore(cookies)
				.setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(15000).build()).build();
		/**
		 * nonce stays null until a join returns 200; auth is "user:password" for basic sign-in, or
		 * null.
		 */
		String nonce, auth;
		int status;

		Client(String auth) {
			this.auth = auth;
		}

		String send(String method, String path) throws Exception {
			// Any method other than GET or PUT becomes a DELETE.
			HttpRequestBase req = method.equals("GET") ? new HttpGet(base + path)
					: method.equals("PUT") ? new HttpPut(base + path) : new HttpDelete(base + path);
			if (nonce != null) req.setHeader("Rtc4web-Nonce", nonce);
			// Basic authentication: the base64 of "user:password" after the scheme name.
			if (auth != null) req.setHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(auth.getBytes()));
			// The response is closed after reading; a response without an entity gives "".
			try (CloseableHttpResponse r = http.execute(req)) {
				status = r.getStatusLine().getStatusCode();
				return r.getEntity() == null ? "" : EntityUtils.toString(r.getEntity());
			}
		}

		String join(String sid, String user) throws Exception {
			String body = send("PUT", "/RTCServlet/" + sid + "/user" + (user == null ? "" : "?userName=" + user));
			// The nonce of a successful join is sent on each later request; a failed join keeps
			// the previous one.
			if (status == 200) nonce = (String) JSONObject.parse(body).get("Rtc4web-Nonce");
			return body;
		}

		/** Polls (slower than the update governor allows to hold back) until the text shows up. */
		String pollFor(String format, String text) throws Exception {
			StringBuilder all = new StringBuilder();
			// At most 6 polls of up to 1 s each, 300 ms apart. Output accumulates, so text spread
			// over several polls is still found, and the loop stops as soon as it appears.
			for (int i = 0; i < 6 && all.indexOf(text) < 0; i++) {
				Thread.sleep(300);
				all.append(send("GET", "/RTCServlet?format=" + format + "&timeout=1"));
			}
			return all.toString();
		}
	}

	@Test
	public void joinPollLeaveAndAbort() throws Exception {
		Client a = new Client(null), b = new Client(null);
		String joined = a.join("s-join", "alice");
		assertEquals(200, a.status);
		assertNotNull(a.nonce);
		assertTrue(joined, joined.contains("\"loginId\":\"alice\""));
		// The join sets a cookie whose text contains selectorMap.
		assertTrue(a.cookies.getCookies().toString().contains("selectorMap"));
		b.join("s-join", "bob");
		// bob's poll shows alice in the UserMap container.
		assertTrue(b.pollFor("json", "alice").contains("\"cn\":\"UserMap\""));
		final Client poller = b;
		// A long poll with a 20 s timeout in its own thread, so the main thread can abort it.
		java.util.concurrent.FutureTask<String> poll = new java.util.concurrent.FutureTask<String>(
				() -> poller.send("GET", "/RTCServlet?format=json&timeout=20"));
		Thread.sleep(500); // slower than the update governor allows
		new Thread(poll).start();
		Thread.sleep(500);
		// A separate HTTP client carrying b's cookies and nonce sends the abort as the same
		// browser while b's connection waits on the poll.
		Client abort = new Client(null);
		abort.cookies.addCookies(b.cookies.getCookies().toArray(new org.apache.http.cookie.Cookie[0]));
		abort.nonce = b.nonce;
		abort.send("PUT", "/RTCServlet/s-join/endUpdate");
		assertEquals(200, abort.status);
		// Without the abort this poll could wait up to 20 s; 5 s bounds the wait.
		assertEquals("", poll.get(5, java.util.concurrent.TimeUnit.SECONDS)); // the poll ends at once, empty
		abort.send("PUT", "/RTCServlet/s-join/endUpdate"); // no poll waits: nothing to end, nothing left behind
		// "status":0 in the JSON body marks success.
		assertTrue(a.send("DELETE", "/RTCServlet/s-join/user").contains("\"status\":0"));
		// bob sees a remove operation for alice's key.
		assertTrue(b.pollFor("json", "\"op\":\"remove\"").contains("\"key\":\"alice\""));
		a.send("GET", "/RTCServlet?format=json&timeout=1");
		// After leaving, a's poll is rejected with 400.
		assertEquals(400, a.status);
		assertTrue(b.send("DELETE", "/RTCServlet/s-join/user").contains("\"status\":0"));
	}

	@Test
	public void everyChangeInEveryFormat() throws Exception {
		Client a = new Client(null), b = new Client(null);
		a.join("s-fmt", "alice");
		b.join("s-fmt", "bob");
		// Waits until bob has seen the UserMap, so later polls look for the map changes.
		b.pollFor("json", "UserMap");
		a.send("PUT", "/map/s-fmt/m?key=k1&value=v1");
		// The same client reads each change in a different format: json here, then jsonp and xml.
		assertTrue(b.pollFor("json", "k1").contains("{\"update\":[{\"sid\":\"s-fmt\",\"op\":\"change\",\"cn\":\"m\",\"type\":\"map\",\"key\":\"k1\""));
		a.send("PUT", "/map/s-fmt/m?key=k2&value=v2");
		assertTrue(b.pollFor("jsonp", "k2").startsWith("handleJsonpUpdate({"));
		a.send("PUT", "/map/s-fmt/m?key=k3&value=v3");
		String xml = b.pollFor("xml", "k3");
		assertTrue(xml, xml.contains("<container name=\"m\" type=\"map\"") && xml.contains("key=\"k3\"><![CDATA[v3]]>"));
	}

	@Test
	public void mapsListsAndChannelsReachTheOthers() throws Exception {
		Client a = new Client(null), b = new Client(null);
		a.join("s-state", "alice");
		b.join("s-state", "bob");
		b.pollFor("json", "UserMap");
		assertTrue(a.send("PUT", "/map/s-state/m?key=k&value=v").contains("\"status\":0"));
		// batch=true puts several keys in one request, here x.1 and x.2.
		a.send("PUT", "/map/s-state/m?batch=true&x.1=one&x.2=two");
		a.send("PUT", "/list/s-state/l?value=item");
		a.send("PUT", "/channel/s-state/ch?value=hello");
		String got = b.pollFor("json", "hello");
		assertTrue(got, got.contains("\"key\":\"k\",\"value\":\"v\""));
		assertTrue(got, got.contains("\"key\":\"x.2\",\"value\":\"two\""));
		// A list entry has an empty key.
		assertTrue(got, got.contains("\"cn\":\"l\",\"type\":\"list\",\"key\":\"\",\"value\":\"item\""));
		assertTrue(got, got.contains("\"value\":\"hello\""));
		// Deletes every key starting with "x.", leaving k in place.
		a.send("DELETE", "/map/s-state/m?keyPrefix=x.");
		got = b.pollFor("json", "\"op\":\"remove\"");
		assertTrue(got, got.contains("\"key\":\"x.1\"") && got.contains("\"key\":\"x.2\"") && !got.contains("\"key\":\"k\""));
	}

	@Test
	public void idleSessionComesBackFromTheDatabase() throws Exception {
		Client a = new Client(null);
		a.join("s-idle", "alice");
		a.send("PUT", "/map/s-idle/m?key=k&value=v");
		a.send("DELETE", "/RTCServlet/s-idle/user");
		// kept as DynacacheWrapper keeps it, but idle after one second instead of three minutes
		DistributedMap cache = (DistributedMap) new InitialContext().lookup(DynacacheWrapper.RTC4WEB_CACHE);
		// Puts the same value back so only its timing changes; Integer.MAX_VALUE keeps it from
		// expiring by age.
		cache.put("s-idle", cache.get("s-idle"), 1, Integer.MAX_VALUE, 1, 1, null);
		PersistenceManager pm = PersistenceManager.createPersistenceManager();
		// Checks up to 50 times, 100 ms apart, about 5 s in all, for the persisted copy.
		for (int i = 0; i < 50 && pm.get("s-idle", false) == null; i++) Thread.sleep(100);
		assertNotNull("saved while nobody asks for it", pm.get("s-idle", false));
		Client b = new Client(null);
		// Joining the idle session brings it back with the saved map entry.
		b.join("s-idle", "bob");
		assertTrue(b.pollFor("json", "\"key\":\"k\"").contains("\"key\":\"k\",\"value\":\"v\""));
	}

	@Test
	public void ejectedUserIsRefusedUntilTheEjectionTimesOut() throws Exception {
		// Only mod signs in with basic credentials; bob and anon send none.
		Client mod = new Client("moderator:moderator"), bob = new Client(null), anon = new Client(null);
		mod.join("s-eject", null);
		bob.join("s-eject", "bob");
		anon.join("s-eject", "eve");
		anon.send("DELETE", "/RTCServlet/s-eject/eject?eject=bob");
		// 403: the unsigned client may not eject.
		assertEquals(403, anon.status);
		mod.send("DELETE", "/RTCServlet/s-eject/eject?eject=bob");
		assertEquals(200, mod.status);
		// "status":69 in the body is how the ejected user's join is refused.
		assertTrue(bob.join("s-eject", "bob").contains("\"status\":69"));
		Thread.sleep(3500); // rtc4web.ejectionTimeout is 2 seconds here
		// 3.5 s is longer than the 2 s timeout, so this join succeeds.
		bob.join("s-eject", "bob");
		assertEquals(200, bob.status);
	}

	@Test
	public void callsWithoutJoiningAreRefused() throws Exception {
		Client a = new Client(null);
		// No join, hence no nonce or session cookie, so the call is refused with 403.
		a.send("PUT", "/map/s-nojoin/m?key=k&value=v");
		assertEquals(403, a.status);
		a.nonce = "forged";
		a.send("GET", "/RTCServlet?format=json&timeout=1");
		// A forged nonce is not accepted; the test does not pin the exact status.
		assertFalse(a.status == 200);
	}

	@Test
	public void configurationMBeanIsRegistered() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Exactly one MBean of this type must be registered.
		Set<ObjectName> names = mbs.queryNames(new ObjectName("WebSphere:type=ConfigurationMBean,*"), null);
		assertEquals(1, names.size());
		ObjectName name = names.iterator().next();
		// Setting a value through JMX changes what the Configuration singleton returns in this
		// same process.
		mbs.invoke(name, "set", new Object[] { "web.test", "on" }, new String[] { "java.lang.String", "java.lang.String" });
		assertEquals("on", Configuration.getConfiguration().getString("web.test", "off"));
	}

	/** A JettyStart process that is stopped takes the web application (its servlets) down before it exits. */
	@Test
	public void stoppedStartTakesTheWebApplicationDown() throws Exception {
		// Same Java and class path as the test, port 0, and Jetty logging to stderr merged into
		// stdout, so the stop message can be read.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dorg.eclipse.jetty.util.log.class=org.eclipse.jetty.util.log.StdErrLog",
				"-cp", System.getProperty("java.class.path"), JettyStart.class.getName(), "0")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Reads until the startup line printed by main; null means the process ended first.
		while ((line = out.readLine()) != null && !line.startsWith("rtc4web at")) {
		}
		assertNotNull(line);
		// Asks the process to terminate normally, so Jetty's stop-at-shutdown hook runs before
		// exit.
		p.toHandle().destroy(); // SIGTERM, leaving the output readable
		StringBuilder rest = new StringBuilder();
		// Reads to the end of the stream, which comes when the process exits.
		while ((line = out.readLine()) != null) {
			rest.append(line).append('\n');
		}
		assertTrue(rest.toString(), rest.toString().contains("Stopped o.e.j.w.WebAppContext"));
	}
}
