package com.ibm.rtc.gateway.xmpp.connection;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.Connection;

import java.io.IOException;
import java.util.HashMap;

public class ConnectionFactory {
	
	
	public final static int TCP =0;
	public final static int TLS =1;
	
	private static ConnectionFactory instance = new ConnectionFactory();
	
	private HashMap<Integer,ConnectionHandlerIn> handlers;
	
	private ConnectionFactory(){
		this.handlers = new HashMap<Integer, ConnectionHandlerIn>();
	}
	
	public static ConnectionFactory getInstance(){
		return instance;
	}
	
	
	/**
	 * This method returns an authenticated outgoing connection with another
	 * server.
	 * 
	 * @param hostAddress
	 *            the host address of the outgoing connection
	 * @param port
	 *            the port of the outgoing connection
	 * @param supportedMode
	 * 			  the supported mode in the authentication process
	 * @param fromDomain
	 *            the domain that allows the connection to be authenticated
	 * @param toDomain
	 *            the domain that receives the outgoing connection
	 * 
	 * @return an outgoing connection with another server
	 */
	public static ConnectionOut getAuthenticatedConnection(String hostAddress,int port, int supportedMode,
			String fromDomain, String toDomain) {
		ConnectionOut connection=null;
		
		connection = new ConnectionOut(hostAddress,port,supportedMode);		
		connection.setFromDomain(fromDomain);
		connection.setToDomain(toDomain);
		try {
			connection.connect();
		} catch (IOException e) {
			connection = null;
		}
		if (!ConnectionAuthenticator.authenticateConnectionOut(connection)) {
			connection = null;
		}
		return connection;
	}
	
	public static ConnectionOut getAuthenticatedConnection(Community community){
		Connection connectionConfiguration = community.getConnection();
		return getAuthenticatedConnection(connectionConfiguration.getHostAddress(), connectionConfiguration.getPort(), connectionConfiguration.getTransport(), null, null);
	}
	
	
	/**
	 * This method returns a non authenticated outgoing connection with another
	 * server.
	 * 
	 * @param hostAddress
	 *            the host address of the outgoing connection
	 * @param port
	 *            the port of the outgoing connection
	 * @return an outgoing connection with another server
	 */
	public static ConnectionOut getConnection(String hostAddress, int port, int supportedMode) {
		return new ConnectionOut(hostAddress,port,supportedMode);
	}
	
	public static ConnectionOut getConnection(String hostAddress, int port) {
		 return  getConnection(hostAddress,port,TCP);
	}
	
	/**
	 * This method returns an authenticated connection handler to receives incoming
	 * connections on the specified port
	 * @param port
	 * @param supportedMode 
	 * @return an incoming connection handler
	 */
	public static synchronized ConnectionHandler getAuthenticatedConnectionHandler(int port, int supportedMode) throws ConnectionHandlerException{
		
		// Check if a handler already exists for the port
		ConnectionHandlerIn connectionHandler = null;
		Integer iport = new Integer(port);
		connectionHandler = instance.handlers.get(iport);
		if (connectionHandler==null){
			connectionHandler = new ConnectionHandlerIn(port,supportedMode,true);
			instance.handlers.put(iport, connectionHandler);
		} else {
			if (connectionHandler.getProtocol()!=supportedMode || !connectionHandler.isAuthenticateConnections()){
				// Port already used with a different protocol or authentication mode.
				throw new ConnectionHandlerException("error.port.in.use");
			}
		}
		
		return connectionHandler;
		
	}
	
	/**
	 * This method returns a non authenticated connection handler to receives incoming
	 * connections on the specified port
	 * @param port
	 * @param supportedMode 
	 * @return an incoming connection handler
	 */
	public static synchronized ConnectionHandler getConnectionHandler(int port, int supportedMode) throws ConnectionHandlerException{
		
		// Check if a handler already exists for the port
		ConnectionHandlerIn connectionHandler = null;
		Integer iport = new Integer(port);
		connectionHandler = instance.handlers.get(iport);
		if (connectionHandler==null){
			connectionHandler = new ConnectionHandlerIn(port,supportedMode,false);
			instance.handlers.put(iport, connectionHandler);
		} else {
			if (connectionHandler.getProtocol()!=supportedMode || connectionHandler.isAuthenticateConnections()){
				// Port already used with a different protocol or authentication mode.
				throw new ConnectionHandlerException("error.port.in.use");
			}
		}
		
		return connectionHandler;
		
	}


}
