/*
 * Accepts TCP connections on one port and passes each one, wrapped as a ConnectionIn, to the
 * registered listeners. registerListener adds a listener and calls startListening, which binds the
 * server socket if needed and starts an accept thread. Each accepted socket gets its own thread,
 * which may authenticate it through ConnectionAuthenticator first. stopListening clears the accept
 * thread and closes the socket, and the accept loop reads both of these to know when to end.
 */
package com.ibm.rtc.gateway.xmpp.connection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Listens on a port for incoming connections, optionally authenticates them
 * and hands them to the registered connection listeners.
 * 
 */
public class ConnectionHandlerIn implements ConnectionHandler {

	private static final String className = ConnectionHandlerIn.class.getName();
	private static final Logger logger = Logger.getLogger(className,
			"com.ibm.rtc.gateway.xmpp.connection.connection");

	/**
	 * Listeners are called in the order they were added.
	 */
	private ArrayList<ConnectionListener> connectors = new ArrayList<ConnectionListener>();

	// Default port 5269
	private int port = 5269;
	/**
	 * Only reported through getProtocol; ConnectionFactory compares it with the requested mode to
	 * refuse a second handler on the same port with other settings.
	 */
	private int protocol = TCP;
	private boolean authenticateConnections = false;

	/**
	 * Created once and reused by each later startThread call.
	 */
	private ConnectionHandlerInThread connectionHandlerInThread = null;

	/**
	 * Read by both the caller's thread and the accept thread; null means nothing is bound.
	 */
	private ServerSocket serverSocket = null;

	public ConnectionHandlerIn(int port, int protocol,
			boolean authenticateConnections) {
		super();
		this.port = port;
		this.protocol = protocol;
		this.authenticateConnections = authenticateConnections;
	}
	
	public int getPort() {
		return port;
	}

	public int getProtocol() {
		return protocol;
	}

	public boolean isAuthenticateConnections() {
		return authenticateConnections;
	}

	/**
	 * Register a connectionListener to receive new connection requests from
	 * the specified port and starts listening
	 * 
	 * @param connectionListener
	 *            the listener to add
	 */
	public void registerListener(ConnectionListener connectionListener) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "registerListener", connectionListener);
		}
		// Every registration also calls startListening, so each one starts a new accept thread.
		connectors.add(connectionListener);

		// Starts listening the port
		startListening();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "registerListener");
		}
	}

	private void handleIncomingSocket(Socket socket) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "handleIncomingSocket", socket);
		}
		ConnectionIn connection = new ConnectionIn(socket);

		// Starts as true so a handler without authentication passes every connection on.
		boolean authenticate = true;
		
		if (this.authenticateConnections){
			// The connection needs to be authenticated before use
			authenticate = ConnectionAuthenticator.authenticateConnectionIn(connection);
		} 
		
		if (authenticate){
			// Each listener gets the same ConnectionIn object.
			for (int i = 0; i < connectors.size(); i++) {
				connectors.get(i).incomingConnection(connection);
			}
		}else {
			connection.disconnect();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "handleIncomingSocket");
		}
	}

	public void startListening() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "startListening");
		}

		// Binds only when there is no open socket, so repeated calls reuse the bound one.
		if (serverSocket == null || serverSocket.isClosed()) {
			try {
				serverSocket = new ServerSocket(port);
				if (logger.isLoggable(Level.INFO)) {
					String socketDescription = serverSocket.toString();
					logger.logp(Level.INFO, className,"startListening", "info.socket.bind", socketDescription);
				}
			} catch (IOException e) {
				// On failure serverSocket stays null and no accept thread is started.
				logger.logp(Level.SEVERE, className, "startListening","error.socket.bind", e);
			}
		} 

		if (serverSocket != null) {
			if (connectionHandlerInThread == null) {
				connectionHandlerInThread = new ConnectionHandlerInThread();
			}
			// startThread creates a new Thread and replaces the field; an earlier thread leaves
			// its loop once its current accept returns.
			connectionHandlerInThread.startThread();
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "startListening");
		}
	}

	public void stopListening() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "stopListening");
		}
		if (connectionHandlerInThread != null) {
			// The thread is cleared before the socket is closed so that the loop stops instead of
			// trying to accept again.
			connectionHandlerInThread.stopThread();
		}
		if (serverSocket != null) {
			try {
				// Closing makes a blocked accept throw a SocketException, which wakes the loop.
				serverSocket.close();
				if (logger.isLoggable(Level.INFO)) {
					String socketDescription = serverSocket.toString();
					logger.logp(Level.INFO, className,"stopListening", "info.socket.close", socketDescription);
				}
			} catch (IOException e) {
				logger.logp(Level.SEVERE, className, "stopListening","error.socket.close", e);
			}
			// With this null, the catch in run logs nothing and the loop condition fails.
			serverSocket = null;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "stopListening");
		}
	}

	private final class ConnectionHandlerInThread implements Runnable {
		private final String className = ConnectionHandlerInThread.class
				.getName();
		/**
		 * Volatile so the loop sees startThread and stopThread writes made on other threads.
		 */
		private volatile Thread thread;

		public ConnectionHandlerInThread() {
			super();

		}

		public void startThread() {
			if (logger.isLoggable(Level.FINER)) {
				logger.entering(className, "startThread");
			}
			thread = new Thread(this);
			thread.start();
			
			if (logger.isLoggable(Level.FINER)) {
				String socketDescription = serverSocket.toString();
				String id = Long.toString(thread.getId());
				logger.logp(Level.FINER, className,"startThread", "info.socket.listen.start",new Object[]{socketDescription, id});
				logger.exiting(className, "startThread");
			}
		}

		public void stopThread() {
			if (logger.isLoggable(Level.FINER)) {
				logger.entering(className, "stopThread");
				String socketDescription = serverSocket.toString();
				String id = thread != null ? Long.toString(thread.getId()): "-1";
				logger.logp(Level.FINER, className,"stopThread", "info.socket.listen.stop",new Object[]{socketDescription, id});
			}
			thread = null;
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(className, "stopThread");
			}
		}

		@Override
		public void run() {
			if (logger.isLoggable(Level.FINER)) {
				logger.entering(className, "run");
			}
			Thread thisThread = Thread.currentThread();

			// Ends when stopped, when a newer thread has taken over, or once the socket has been
			// released.
			while (thread != null && thread == thisThread && serverSocket!=null) {
				try {
					final Socket socket = serverSocket.accept(); // accept new
															// connections
					new Thread(new Runnable() {
						public void run() {
							handleIncomingSocket(socket);
						}
					}).start();
				} catch (SocketException se) {
					// An accept cut short by stopListening closing the socket is expected and is
					// not logged.
					if (serverSocket!=null && !serverSocket.isClosed()) {
						logger.logp(Level.SEVERE, className, "run","error.socket.accept", se);
					}
				} catch (IOException ioe) {
					logger.logp(Level.SEVERE, className, "run","error.socket.accept", ioe);
				} catch (RuntimeException re) {
					// Runtime errors are logged and the loop keeps accepting.
					logger.logp(Level.SEVERE, className, "run","error.socket.accept", re);
				}
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(className, "run");
			}
		}
	}

}
