package com.ibm.rtc.gateway.xmpp.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Back-off of the link's disconnected state: the first connection is made at once, a reconnection soon after waits. */
public class ReconnectTest {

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
		peer.setSoTimeout(1500);
		Manager m = new Manager();
		ConnectionOut out = new ConnectionOut("127.0.0.1", peer.getLocalPort(), ConnectionOut.TCP);
		final DisconnectedState state = new DisconnectedState(m, new ConnectionIn("peer.test"), out, "peer.test");

		state.stateEntered();
		peer.accept().close();
		assertEquals("[down:peer.test, next:authenticate]", m.calls.toString());
		// the state counts a pause from the last attempt's millisecond on, so the second attempt comes a moment later
		Thread.sleep(5);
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
		again.interrupt();
		again.join(2000);
		assertFalse(again.isAlive());
		assertEquals("[down:peer.test, next:authenticate, down:peer.test]", m.calls.toString());
		peer.close();
	}
}
