package com.ibm.rtc.gateway.xmpp.connection;

import java.io.IOException;

/**
 * 
 * Handler that receives incoming connections on a port and passes them to
 * the registered listeners
 * 
 */
public interface ConnectionHandler {
	
	/**
	 * Matched against getProtocol and the community transport. TCP leads to Dialback, TLS to TLS
	 * then SASL.
	 */
	public static final int TCP =0;
	public static final int TLS =1;
	
	/**
	 * Starts listening on the port specified by the handler
	 */
	public void startListening();
	
	public int getPort();
	public int getProtocol();
	/**
	 * When true, each incoming connection is authenticated before any listener sees it.
	 */
	public boolean isAuthenticateConnections();
	
	/**
	 * Stops listening on the port specified by the handler
	 */
	public void stopListening();
	
	/**
	 * Register a connectionListener to receive new connection requests from
	 * the specified port
	 * 
	 * @param connectionListener
	 *            the listener to add
	 * @throws IOException
	 */
	public void registerListener(ConnectionListener connectionListener)	throws IOException;

}
