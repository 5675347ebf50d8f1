package com.ibm.rtc.gateway.xmpp.conn;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.auth.DialbackHandler;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * XMPPConnInServer
 * 
 * Singleton server accepting incoming XMPP connections and handing them to
 * the registered listeners.
 *
 */
public class XMPPConnInServer {
	private static String _className = XMPPConnInServer.class.getName();
	private static final Logger logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(XMPPConnInServer.class));
	/**
	 * Created eagerly; if the selector cannot be opened, that is only logged and the selector
	 * stays null.
	 */
	private static XMPPConnInServer _instance = new XMPPConnInServer();
	private List listeners;
	private List _portInUse;
	private Selector selector;
	private SelectorThread st;

	public static XMPPConnInServer getInstance() {
		return _instance;
	}

	protected XMPPConnInServer() {
		try {
			selector = Selector.open();
		} catch (IOException ioExc) {
			logger.logp(Level.SEVERE, "XMPPConnInServer", "XMPPConnInServer", ioExc.getLocalizedMessage(), ioExc);
		}
		listeners = new ArrayList();
		_portInUse = new ArrayList();
	}

	public void startListening() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(_className, "startListening");
		}
		// The selector thread is created once; later calls do nothing. Not synchronized.
		if (st == null) {
			st = new SelectorThread();
			st.startThread();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(_className, "startListening");
		}
	}

	public void registerListener(XMPPConnInListener listener) throws IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(_className, "registerListener", listener);
		}
		// Added before binding, so a bind failure still leaves the listener in the list.
		listeners.add(listener);

		int portNumber = listener.getListenForPort();

		synchronized (_portInUse) {
			// Ports are kept as strings; a port already bound is reused, not bound again.
			if (!_portInUse.contains(Integer.toString(portNumber))) {
				// Instead of creating a ServerSocket,
				// create a ServerSocketChannel
				ServerSocketChannel ssc = ServerSocketChannel.open();

				// Set it to non-blocking, so we can use select
				ssc.configureBlocking(false);

				// Get the Socket connected to this channel, and bind it
				// to the listening port
				ServerSocket ss = ssc.socket();
				// Binds the port on all local addresses.
				InetSocketAddress isa = new InetSocketAddress(portNumber);
				ss.bind(isa);

				// Register the ServerSocketChannel, so we can
				// listen for incoming connections
				ssc.register(selector, SelectionKey.OP_ACCEPT);
				// Makes a blocked select() return so the new accept key is watched.
				selector.wakeup();

				_portInUse.add(Integer.toString(portNumber));
			}
		}
		startListening();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(_className, "registerListener");
		}
	}

	/**
	 * Runs on its own thread per accepted socket, so a slow handshake only holds up this
	 * connection.
	 */
	private void notifyListeners(Socket sock) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(_className, "notifyListeners", sock);
		}
		/*
		 * The received socket is read for the receiving XML stream of the
		 * incoming connection, followed by the dialback handshake. SASL and
		 * encryption do not apply. Afterwards the connection is handed to the
		 * registered listeners.
		 */
		ConnectionIn connIn = null;
		try {
			connIn = new ConnectionIn(sock);
			

			 XMLReader reader = connIn.getReader();
			// read the XMPP Stream and negotiate with the remote server
			XMPPStream stream = readReceivingStream(reader);
			String from_domain = stream.getFrom();
			String to_domain=stream.getTo();
			
			DialbackHandler dh = new DialbackHandler(connIn);
			dh.setFromDomain(from_domain);
			dh.setToDomain(to_domain);
			dh.performHandshake();
			// The connection is handed on only if the stream still has events after the handshake.
			if (reader.hasNext()) {					
				// The connection takes the handshake's to domain as its from domain and the
				// reverse; callListeners routes on the from domain set here.
				connIn.setFromDomain(dh.getToDomain());
				connIn.setToDomain(dh.getFromDomain());					
				callListeners(connIn);
			}
		} catch (Exception exc) {
			// Any failure, including invalid-from from callListeners, is written back as a stream
			// error and the socket dropped.
			logger.logp(Level.SEVERE, "DialbackHandler", "performHandshake", exc.getLocalizedMessage());
			if (connIn != null) {
				writeExceptionAsErrorStanza(exc, connIn.getWriter());
				connIn.disconnect();
			}
		
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(_className, "notifyListeners");
		}
	}

	/*
	 * <stream:stream
	 * xmlns='jabber:server' version='1.0' xmlns:db='jabber:server:dialback'
	 * xmlns:stream='http://etherx.jabber.org/streams' to='gateway.example'
	 * from='remote.example'>
	 */
	protected XMPPStream readReceivingStream(XMLReader reader) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(_className, "readReceivingStream", reader);
		}
		// An optional XML declaration is skipped. If no start element follows, null is returned,
		// and notifyListeners then fails and sends a stream error.
		XMLEvent xmlevent = reader.nextEvent();
		if (xmlevent.isStartDocument() ) {
			xmlevent = reader.nextEvent();
		}
		XMPPStream stream = null;
		if( xmlevent.isStartElement() ) {
			stream = new XMPPStream();
			stream.readFromStream((StartElement)xmlevent, reader);
			
			// Dialback streams are accepted whatever their version; all others must declare 1.0.
			if ( stream.isDialback() ) {
				// Then we have been called back.
			}
			else if (!stream.getVersion().equals("1.0")) {
				throw new IllegalArgumentException("invalid-namespace");
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(_className, "readReceivingStream", ParserHelper.logElement(stream));
		}
		return stream;
	}

	/**
	 * Writes the error, ends the stream and closes the writer; the caller still disconnects the
	 * socket.
	 */
	protected void writeExceptionAsErrorStanza(Exception exc, XMLWriter writer) {
	 if (logger.isLoggable(Level.FINER)) {
	 logger.entering(_className, "writeExceptionAsErrorStanza", exc);
	 }
	/*
	 * The exception is sent as a stream error, after which the stream is
	 * ended and the writer closed.
	 */
		XMPPError error = getErrorStanza(exc);
		try {
			error.writeToStream(writer);
			writer.writeEndDocument();
			writer.flush();
			writer.close();
		} catch (SAXException se) {
			logger.logp(Level.SEVERE, "DialbackHandler", "performHandshake", se.getMessage());
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(_className, "writeExceptionAsErrorStanza");
		}
	}

	/**
	 * Subclasses can override this to map exceptions to other error stanzas.
	 */
	protected XMPPError getErrorStanza(Exception exc ) {

		return new XMPPError( exc );
	}

	protected void callListeners(ConnectionIn connIn) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(_className, "callListeners", connIn);
		}
		/**
		 * Each listener is associated with a unique domain so we can filter
		 */
		boolean called = false;
		String fromDomain = connIn.getFromDomain();
		// The first claiming listener wins, in registration order; each listener's domain list is
		// checked before its provider detector.
		for (int i = 0; i < listeners.size() && !called; i++) {
			XMPPConnInListener listener = (XMPPConnInListener) listeners.get(i);
			if (listener.getListenForDomain().contains(fromDomain)) {
				called = true;
				listener.incomingConnection(connIn);
			} else if (listener.getProviderDetector() != null && listener.getProviderDetector().addDomain(fromDomain,connIn.getRemoteHostIP())) {
				called = true;
				listener.incomingConnection(connIn);
			}
			
		}
		if (!called) {
			// The caller turns this into an invalid-from stream error.
			throw new IllegalArgumentException("invalid-from");

		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(_className, "callListeners");
		}
	}

	protected List getListeners() {
		return listeners;
	}

	// ** Runnable class **//
	private final class SelectorThread implements Runnable {
	    
		/**
		 * Volatile so stopThread() from another thread is seen, though only after the next
		 * select() returns.
		 */
		private volatile Thread thread;
		private final String _className = SelectorThread.class.getName();
		
		public SelectorThread() {
		}

		public void startThread() {
			thread = new Thread(this);
			thread.start();
		}

		public void stopThread() {
			thread = null;
		}

		public void run() {
			if (logger.isLoggable(Level.FINER)) {
				logger.entering(_className, "run");
			}
			Thread thisThread = Thread.currentThread();
			while (thisThread == thread) {
			    logger.log (Level.INFO, "Selector executing " + thread.toString());
				try {
					// Wait for an event
					selector.select();

					// Get list of selection keys with pending events
					Iterator it = selector.selectedKeys().iterator();

					// Process each key at a time
					while (it.hasNext()) {
						// Get the selection key
						SelectionKey selKey = (SelectionKey) it.next();
						logger.log (Level.FINEST, "selKey" , selKey);

						// Remove it from the list to indicate that it is being
						// processed
						it.remove();

						// Accept the new connection
						if (selKey.isAcceptable()) {
						    logger.log (Level.FINEST, "selKey Accepted" , selKey);
							// accept() on a non-blocking channel can return null when no
							// connection is pending, hence the check.
							SocketChannel sc = ((ServerSocketChannel) selKey
									.channel()).accept();
							logger.log (Level.FINEST, "Channel accepted" , sc);
							if (sc != null) {
								// call back the registered listeners with
								// receieved socket
								final Socket sock = sc.socket();
								// A separate thread per connection keeps the handshake from
								// blocking the selector.
								new Thread(new Runnable() {
									public void run() {
										notifyListeners(sock);
									}
								}).start();
							}
						}
					}
				} catch (IOException ie) {
					// I/O errors are logged and the loop keeps selecting.
					logger.logp(Level.SEVERE, "XMPPConnInServer", "SelectorThread", ie.getLocalizedMessage(), ie);
				}
			}
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(_className, "run");
			}
		}

	}

}
