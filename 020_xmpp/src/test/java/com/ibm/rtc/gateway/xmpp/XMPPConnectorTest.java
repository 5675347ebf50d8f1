/*
 * Integration tests that run the whole gateway against a real prosody server. start launches
 * prosody with a generated configuration and signs in alice, then puts the gateway's listening
 * port into the application server configuration and builds the core. The static fields are shared
 * by all tests, so each test first waits through awaitLink for the outbound link, then drives
 * traffic through alice's client stream one way and through LocalConnector's queue and direct core
 * calls the other. The tests are skipped, not failed, when prosody or the host names are missing,
 * and stop ends alice and prosody afterwards.
 */
package com.ibm.rtc.gateway.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.session.SessionManager;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGateway;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGatewayService;
import com.ibm.rtc.gateway.xmpp.xml.XMLFactory;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XMPP connector as the gateway core starts it from its configuration, linked by server-to-server dialback with
 * a prosody server on loopback (domain xmpp.test on 127.0.0.2, the gateway's domain gw.test on 127.0.0.1, both in
 * /etc/hosts; the gateway listens on a free port, which prosody learns from an SRV record of its own resolver). alice is
 * a client of prosody; bob is a user of the gateway's own community, whose connector is {@link LocalConnector}.
 */
public class XMPPConnectorTest {

	/**
	 * Both ports are picked in startPeer; gatewayPort goes into prosody's SRV record and the
	 * gateway's endpoint, clientPort is where Client signs in.
	 */
	static int gatewayPort, clientPort;
	static Process prosody;
	static FileLock peerLock;
	static CoreManager core;
	static Client alice;

	@BeforeClass
	public static void start() throws Exception {
		// The peer starts first because startGateway uses the gatewayPort that startPeer picks.
		startPeer("");
		startGateway(0);
	}

	/** prosody on 127.0.0.2 with alice signed in; extra is more configuration. */
	static void startPeer(String extra) throws Exception {
		// assumeTrue skips the whole class when prosody is not installed or the host names do not
		// resolve as the configuration needs.
		assumeTrue(new File("/usr/bin/prosody").canExecute());
		assumeTrue("127.0.0.2".equals(InetAddress.getByName("xmpp.test").getHostAddress()));
		assumeTrue(InetAddress.getByName("gw.test").isLoopbackAddress());
		// one peer at a time on this machine, as its addresses and ports are fixed; the lock goes with this JVM
		FileChannel lockFile = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "xmpp-peer.lock").toPath(),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		long end = System.currentTimeMillis() + 120000;
		while ((peerLock = lockFile.tryLock()) == null || !free("127.0.0.2", 5269)) {
			if (peerLock != null) peerLock.release();
			if (System.currentTimeMillis() > end) throw new IllegalStateException("the XMPP peer's ports stay taken");
			Thread.sleep(500);
		}
		gatewayPort = freePort();
		clientPort = freePort();
		File dir = new File("target/prosody");
		// Removes the data of a previous run and waits for rm to finish, so mkdirs and the
		// configuration write do not race with it.
		new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
		dir.mkdirs();
		File cfg = new File(dir, "prosody.cfg.lua");
		String data = dir.getAbsolutePath();
		FileWriter w = new FileWriter(cfg);
		w.write("pidfile = '" + data + "/prosody.pid'\ndata_path = '" + data + "'\ndaemonize = false\n"
				+ "log = { debug = '" + data + "/prosody.log' }\ninterfaces = { '127.0.0.2' }\nc2s_ports = { " + clientPort + " }\n"
				+ "s2s_ports = { 5269 }\nhttp_ports = {}\nhttps_ports = {}\ns2s_require_encryption = false\n"
				+ "c2s_require_encryption = false\nallow_unencrypted_plain_auth = true\nauthentication = 'internal_plain'\n"
				+ "modules_enabled = { 'roster'; 'saslauth'; 'tls'; 'dialback'; 'disco'; 'ping'; 'register' }\nallow_registration = true\nmodules_disabled = { 'posix' }\n"
				+ "unbound = { hoststxt = true; options = { ['local-data:'] = '_xmpp-server._tcp.gw.test. 60 IN SRV 0 0 "
				+ gatewayPort + " gw.test.' } }\n" + extra + "VirtualHost 'xmpp.test'\n");
		w.close();
		// daemonize = false keeps prosody a child process, so stop can destroy it; its console
		// output goes to out.txt.
		prosody = new ProcessBuilder("prosody", "--config", cfg.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		alice = new Client();
	}

	/** The core with the XMPP connector, whose link uses the given transport (0 dialback, 1 TLS and SASL EXTERNAL). */
	static void startGateway(int transport) throws Exception {
		// the gateway's external port, as the application server's endpoint XMPP_SERVER_ADDRESS
		ConfigService cs = ConfigServiceFactory.createConfigService(true, new Properties());
		Session s = new Session();
		// Adds the endpoint, host * with gatewayPort, to the second attribute of the first server
		// entry, taken as its list of special endpoints.
		List entries = (List) cs.getAttribute(s, cs.resolve(s, "ServerIndex=")[0], "serverEntries");
		AttributeList endPoint = new AttributeList();
		endPoint.add(new Attribute("host", "*"));
		endPoint.add(new Attribute("port", Integer.valueOf(gatewayPort)));
		AttributeList special = new AttributeList();
		special.add(new Attribute("endPointName", "XMPP_SERVER_ADDRESS"));
		special.add(new Attribute("endPoint", endPoint));
		((List) ((Attribute) ((AttributeList) entries.get(0)).get(1)).getValue()).add(special);

		LocalConnector.configure(transport, 5269);
		core = CoreManager.getInstance();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (alice != null) alice.close();
		if (prosody != null) prosody.destroy();
		if (prosody != null) prosody.waitFor();
	}

	private static int freePort() throws java.io.IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static boolean free(String address, int port) {
		try {
			// Binding the port on that address tells whether it is free; any IOException, also one
			// for an unknown address, counts as taken.
			new ServerSocket(port, 1, InetAddress.getByName(address)).close();
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	private static UserImpl user(String id, String community) {
		return UserRepository.getInstance().getUser(id, community);
	}

	/** The outbound link to xmpp.test, once prosody has checked the gateway's dialback key through the listener. */
	static XMPPGateway awaitLink() throws InterruptedException {
		XMPPGateway gw = null;
		// Polls every 200 ms for up to 30 s; the gateway for alice seen from the local community
		// may exist before it is available.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			gw = XMPPGatewayService.getInstance().getGatewayFromUser("alice@xmpp.test", "local");
			if (gw != null && gw.isAvailable()) return gw;
		}
		throw new AssertionError("no link to xmpp.test: " + gw);
	}

	@Test(timeout = 60000)
	public void outboundLinkIsAuthenticatedByDialback() throws Exception {
		XMPPGateway gw = awaitLink();
		assertEquals("gw.test", gw.getFromDomain());
		assertEquals("xmpp.test", gw.getToDomain());
	}

	/** The listener on the external port authenticates each incoming stream: one from a domain of no community is dropped. */
	@Test(timeout = 60000)
	public void inboundListenerDropsStreamsOfUnknownDomains() throws Exception {
		awaitLink();
		Socket s = new Socket("127.0.0.1", gatewayPort);
		// A 20 s read timeout makes a stream the gateway keeps open fail with
		// SocketTimeoutException well inside the test's 60 s.
		s.setSoTimeout(20000);
		s.getOutputStream().write(("<stream:stream xmlns:stream='http://etherx.jabber.org/streams' xmlns='jabber:server' "
				+ "xmlns:db='jabber:server:dialback' from='stranger.test' to='gw.test' version='1.0'>").getBytes(StandardCharsets.UTF_8));
		// The first event being the end of the document means the gateway closed the socket before
		// any XML reached the test.
		assertTrue(XMLFactory.createXMLReader(s.getInputStream()).nextEvent().isEndDocument());
		s.close();
	}

	/** alice subscribes to bob (inbound stream from prosody), the core accepts, bob's presence reaches alice. */
	@Test(timeout = 90000)
	public void presenceBothWays() throws Exception {
		awaitLink();
		alice.send("<presence to='bob@gw.test' type='subscribe'/>");
		// The subscription from prosody reaches the core, which hands it to LocalConnector; the
		// test answers as bob by calling onSubscribe with the same event.
		SubscriptionEventImpl sub = (SubscriptionEventImpl) LocalConnector.INSTANCE.await("subscribe");
		assertEquals("bob@gw.test", sub.getDestinationUser());
		assertEquals("alice@xmpp.test", sub.getOriginatorUser());
		core.onSubscribe(sub);
		alice.await("presence", "subscribed");
		String doc = PresenceDocSAXParser.createPresenceDocument("bob@gw.test", "open", true, false, "lunch");
		core.notify(new PresenceEventImpl(LocalConnector.INSTANCE, 3, sub.getSessionID(), "2", user("bob@gw.test", "local"),
				user("alice@xmpp.test", "xmpp"), doc));
		// With a null type, await takes only a presence without a type attribute, so subscription
		// presences are skipped.
		StartElement p = alice.await("presence", null);
		assertTrue(p.getAttributes().getValue("from").startsWith("bob@gw.test"));
		assertEquals("lunch", alice.text("status"));

		// bob subscribes to alice; she accepts, and her presence reaches the core as a presence document
		UserImpl bob = user("bob@gw.test", "local");
		SessionManager.getInstance().createSession("s2", SessionType.SUBSCRIBE, bob, user("alice@xmpp.test", null));
		core.subscribe(new SubscriptionEventImpl(LocalConnector.INSTANCE, 1, "s2", "1", bob, user("alice@xmpp.test", "xmpp")));
		alice.await("presence", "subscribe");
		alice.send("<presence to='bob@gw.test' type='subscribed'/><presence><show>dnd</show><status>busy now</status></presence>");
		PresenceEventImpl notify;
		// Earlier notify events are consumed until one carries alice's status text.
		do {
			notify = (PresenceEventImpl) LocalConnector.INSTANCE.await("notify");
		} while (!((String) notify.getUserStatus()).contains("busy now"));
		assertEquals("bob@gw.test", notify.getDestinationUser());
		// Alice's dnd show must come out as a busy activity in the first tuple of the parsed
		// document.
		assertTrue(PresenceDocSAXParser.parse((String) notify.getUserStatus()).getAllTuples().get(0).activities.contains("busy"));
	}

	/** alice writes to bob and bob answers through the core. */
	@Test(timeout = 90000)
	public void messagesBothWays() throws Exception {
		awaitLink();
		alice.send("<message to='carol@gw.test' type='chat'><body>hi carol</body></message>");
		// The test accepts the session the message opened before waiting for the message itself.
		SessionEventImpl start = (SessionEventImpl) LocalConnector.INSTANCE.await("startSession");
		core.onStartSession(start);
		ImEventImpl im = (ImEventImpl) LocalConnector.INSTANCE.await("instantMessage");
		assertEquals("hi carol", im.getMessage());

		UserImpl carol = user("carol@gw.test", "local");
		SessionManager.getInstance().createSession("m2", SessionType.IM, carol, user("alice@xmpp.test", null));
		core.startSession(new SessionEventImpl(LocalConnector.INSTANCE, 6, "m2", "1", carol, user("alice@xmpp.test", null)));
		EventImpl started = LocalConnector.INSTANCE.await("onStartSession");
		assertEquals(0, started.getStatus());
		core.instantMessage(new ImEventImpl(LocalConnector.INSTANCE, "m2", "2", carol, user("alice@xmpp.test", "xmpp"), "hello alice"));
		alice.await("message", null);
		assertEquals("hello alice", alice.text("body"));
	}

	/** A client of prosody, signed in with SASL PLAIN on loopback. */
	static class Client {
		final Socket socket;
		final OutputStream out;
		final XMLReader in;

		Client() throws Exception {
			Socket s = null;
			// Retries every 200 ms for up to 15 s while prosody starts, then rethrows the last
			// connection error.
			for (long end = System.currentTimeMillis() + 15000; s == null; Thread.sleep(200)) {
				try {
					s = new Socket("127.0.0.2", clientPort);
				} catch (java.io.IOException e) {
					if (System.currentTimeMillis() > end) throw e;
				}
			}
			socket = s;
			socket.setSoTimeout(60000);
			out = socket.getOutputStream();
			in = XMLFactory.createXMLReader(socket.getInputStream());
			String open = "<stream:stream to='xmpp.test' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
			send(open);
			// Each step waits for the element that ends the server's previous answer: the stream
			// features with the mechanisms, the registration reply of any type, SASL success, the
			// features of the restarted stream with bind, and the bound jid.
			await("mechanisms", null);
			send("<iq type='set' id='r'><query xmlns='jabber:iq:register'><username>alice</username><password>secret</password></query></iq>");
			await("iq", null);
			// SASL PLAIN carries an empty authorization id, the user name and the password,
			// separated by NUL bytes and Base64-encoded.
			send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
					+ Base64.getEncoder().encodeToString("\0alice\0secret".getBytes(StandardCharsets.UTF_8)) + "</auth>");
			await("success", null);
			send(open);
			await("bind", null);
			send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + Long.toString(System.nanoTime(), 36) + "</resource></bind></iq>");
			await("jid", null);
			// The roster request and the initial presence make alice available, so presence sent
			// to her is delivered on this stream.
			send("<iq type='get' id='q'><query xmlns='jabber:iq:roster'/></iq><presence/>");
		}

		void send(String xml) throws Exception {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/** The next element of that name (and type attribute, when given), skipping others. */
		StartElement await(String name, String type) throws Exception {
			while (true) {
				XMLEvent e = in.nextEvent();
				if (e.isStartElement()) {
					StartElement se = (StartElement) e;
					// With a type given, the type attribute must equal it; without one, any type
					// is accepted except that a presence must have none, so await("message", null)
					// takes a chat message but await("presence", null) skips one of type
					// subscribe.
					if (se.getName().getLocalPart().equals(name)
							&& (type == null ? se.getAttributes().getValue("type") == null || !name.equals("presence")
									: type.equals(se.getAttributes().getValue("type")))) return se;
				}
			}
		}

		/** The text of the next element of that name. */
		String text(String name) throws Exception {
			await(name, null);
			XMLEvent e = in.nextEvent();
			return e.isCharacters() ? ((Characters) e).getData() : null;
		}

		void close() throws Exception {
			socket.close();
		}
	}
}
