/*
 * Contract for handing accepted, handshaken incoming XMPP connections to the listener that serves
 * the sending domain and port.
 */
package com.ibm.rtc.gateway.xmpp.conn;

import com.ibm.rtc.gateway.xmpp.auth.ProviderDetector;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;

import java.io.Serializable;
import java.util.List;

/**
 * Interface defining a listener for an XMPP Connection
 * 
 * 
 */
public interface XMPPConnInListener extends Serializable {

	public void incomingConnection (ConnectionIn connIn);

	/**
	 * The server checks this list with contains against the connection's from domain to choose a
	 * listener.
	 */
	public List getListenForDomain();

	public int getListenForPort();

	public boolean isUseDNS();

	public ProviderDetector getProviderDetector();

}
