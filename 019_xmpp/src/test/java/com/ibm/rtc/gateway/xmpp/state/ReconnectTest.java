/*
 * Three tests of the link states over loopback sockets. DisconnectedState is entered twice in a
 * row, and the second entry must not connect within the socket's accept timeout. XMPPGateway gets
 * a connection-timeout stream error as its error condition and must not tell its listener of a
 * disconnect. ConnectedState loses its peer's stream without an end tag and must keep a message
 * sent afterwards. Manager records state-manager calls as strings in order, so the tests compare
 * whole call sequences.
 */
package com.ibm.rtc.gateway.xmpp.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGateway;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGatewayListener;
import com.ibm.rtc.gateway.xmpp.packet.XMPPIq;
import com.ibm.rtc.gateway.xmpp.packet.XMPPMessage;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;
import com.ibm.rtc.gateway.xmpp.xml.XMLFactory;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Back-off of the link's disconnected state: the first connection is made at once, a reconnection soon after waits. */
public class ReconnectTest {

	/**
	 * Only setNextState, connIsDown and connIsUp leave a trace; the connection getters return
	 * null, so a test that needs real connections overrides them, as
	 * stanzaSentAfterTheLinkEndedIsKept does.
	 */
	static class Manager implements StateManager {
		final List<String> calls = new ArrayList<String>();
		public void setNextState(String s) { calls.add("next:" + s); }
		public void connIsDown(String id) { calls.add("down:" + id); }
		public void connIsUp(String id) { calls.add("up:" + id); }
		public ConnectionOut getOutConnectionInstance() { return null; }
		public ConnectionIn getInConnectionInstance() { return null; }
		public void setErrorCondition(String errorCondition) { }
		public String getErrorCondition() { return null; }
		public List<String> getFromDomains() { return null; }
	}

	@Test(timeout = 10000)
	public void reconnectingSoonAfterAConnectionWaits() throws Exception {
		ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// accept gives up after 1.5 s with SocketTimeoutException; the second half of the test
		// relies on that, so the state's pause between reconnections must last longer than this.
		peer.setSoTimeout(1500);
		Manager m = new Manager();
		ConnectionOut out = new ConnectionOut("127.0.0.1", peer.getLocalPort(), ConnectionOut.TCP);
		final DisconnectedState state = new DisconnectedState(m, new ConnectionIn("peer.test"), out, "peer.test");

		// The first entry connects and returns on this thread; the listening socket's backlog of 5
		// takes the connection before accept runs.
		state.stateEntered();
		peer.accept().close();
		assertEquals("[down:peer.test, next:authenticate]", m.calls.toString());
		// the state counts a pause from the last attempt's millisecond on, so the second attempt comes a moment later
		Thread.sleep(5);
		// The second entry runs on its own thread because it blocks while it waits out the pause;
		// the test ends that wait with interrupt.
		Thread again = new Thread() {
			public void run() {
				state.stateEntered();
			}
		};
		again.start();
		try {
			peer.accept();
			assertTrue("reconnected at once", false);
		} catch (SocketTimeoutException expected) {
			// still waiting out the pause between reconnections
		}
		// After the interrupt the thread must end within 2 s; the final list shows the interrupted
		// entry reported the link down but never named a next state.
		again.interrupt();
		again.join(2000);
		assertFalse(again.isAlive());
		assertEquals("[down:peer.test, next:authenticate, down:peer.test]", m.calls.toString());
		peer.close();
	}

	/** The peer ends the link with a connection-timeout stream error: the listener is not told of a disconnect. */
	@Test(timeout = 5000)
	public void timeoutReadFromTheStreamIsNoDisconnect() throws Exception {
		final List<String> told = new ArrayList<String>();
		XMLReader r = XMLFactory.createXMLReader(new ByteArrayInputStream(("<stream:error xmlns:stream='http://etherx.jabber.org/streams'>"
				+ "<connection-timeout xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>").getBytes(StandardCharsets.UTF_8)));
		XMLEvent e = r.nextEvent();
		if (e.isStartDocument()) {
			e = r.nextEvent();
		}
		XMPPError error = new XMPPError();
		error.readFromStream((StartElement) e, r);
		// An instance initializer sets the gateway's listener field; the listener records only
		// connect and disconnect notices, the two the assertion checks.
		XMPPGateway gw = new XMPPGateway() {
			{
				listener = new XMPPGatewayListener() {
					public void serverDisconnected(String server) { told.add("disconnected:" + server); }
					public void serverConnected(String server) { told.add("connected:" + server); }
					public void messageReceived(XMPPMessage packet) { }
					public void presenceReceived(XMPPPresence packet) { }
					public void iqReceived(XMPPIq packet) { }
				};
			}
		};
		// The error detail becomes the gateway's error condition before connIsDown runs; the empty
		// list proves the listener was not called.
		gw.setErrorCondition(error.getErrorDetail());
		gw.connIsDown("gw.test");
		assertEquals("[]", told.toString());
	}

	/** The peer ends the link without a stream end tag: the send thread stops and a stanza sent then waits for the next link. */
	@Test(timeout = 10000)
	public void stanzaSentAfterTheLinkEndedIsKept() throws Exception {
		ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final ConnectionOut out = new ConnectionOut("127.0.0.1", peer.getLocalPort(), ConnectionOut.TCP);
		out.connect();
		Socket remote = peer.accept();
		final ConnectionIn in = new ConnectionIn("peer.test");
		Manager m = new Manager() {
			public ConnectionOut getOutConnectionInstance() { return out; }
			public ConnectionIn getInConnectionInstance() { return in; }
			public List<String> getFromDomains() { return Arrays.asList("gw.test"); }
		};
		ConnectedState state = new ConnectedState(m, in, out, "peer.test");
		// Writes only the stream header; shutdownOutput then ends the test's side of the socket
		// without a closing stream tag.
		remote.getOutputStream().write("<stream:stream xmlns:stream='http://etherx.jabber.org/streams' xmlns='jabber:server'>"
				.getBytes(StandardCharsets.UTF_8));
		remote.shutdownOutput();
		System.setProperty("keepalive", "false");
		try {
			state.stateEntered();
			state.ka.join(2000);
		} finally {
			System.clearProperty("keepalive");
		}
		assertTrue("send thread stopped", state._singleThreadExecutor.isShutdown());
		// Counts from whatever was already kept when the send thread stopped, so the assertion
		// checks only the one new message.
		int kept = state._stoppedBeforeCompletedTasks.size();
		state.handleXMPPPacket(new XMPPMessage("alice@peer.test", "bob@gw.test", "hello"));
		assertEquals(kept + 1, state._stoppedBeforeCompletedTasks.size());
		remote.close();
		out.disconnect();
		peer.close();
	}
}
