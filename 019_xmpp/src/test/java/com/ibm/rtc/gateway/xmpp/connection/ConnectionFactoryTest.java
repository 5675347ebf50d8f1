package com.ibm.rtc.gateway.xmpp.connection;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/** A port's incoming handler keeps the protocol and the authentication it was made with. */
public class ConnectionFactoryTest {

	@Test
	public void aPortInUseRefusesAnotherMode() throws Exception {
		ConnectionHandler plain = ConnectionFactory.getConnectionHandler(15269, ConnectionFactory.TCP);
		assertSame(plain, ConnectionFactory.getConnectionHandler(15269, ConnectionFactory.TCP));
		try {
			ConnectionFactory.getAuthenticatedConnectionHandler(15269, ConnectionFactory.TCP);
			fail("a non-authenticating handler was handed out as authenticating");
		} catch (ConnectionHandlerException e) {
		}
		ConnectionFactory.getAuthenticatedConnectionHandler(15270, ConnectionFactory.TCP);
		try {
			ConnectionFactory.getAuthenticatedConnectionHandler(15270, ConnectionFactory.TLS);
			fail("a TCP handler was handed out for TLS");
		} catch (ConnectionHandlerException e) {
		}
	}
}
