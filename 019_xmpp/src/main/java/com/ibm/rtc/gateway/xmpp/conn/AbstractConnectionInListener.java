package com.ibm.rtc.gateway.xmpp.conn;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract Listener  for incoming connection
 * 
 */
public abstract class AbstractConnectionInListener implements ConnectionListener {

	/** The instance. */
	public static ConnectionListener INSTANCE;

	/**
	 * The Gateway only connects to one Server, so a single instance is
	 * passed back statically.
	 * 
	 * @return the single listener instance
	 */
	public static ConnectionListener getForSingleServer() {
		return INSTANCE;
	}

	/**
	 * Callback on incoming connection
	 */
	public void incomingConnection(ConnectionIn connIn) {
		// A fresh PacketListener per connection; handlers must be set before parseStream, because
		// the reader thread starts calling them right away.
		PacketListener packetListener = new PacketListener(connIn);
		setHandlers(packetListener);
		parseStream(packetListener);
	}

	protected abstract void setHandlers(PacketListener packetListener);
	protected void parseStream(PacketListener packetListener) {
		// One single-thread executor per connection; the listener keeps it so disconnect() can
		// shut it down, which also ends the read loop.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		packetListener.setExecutor(executor);
		executor.execute(packetListener);
	}

}
