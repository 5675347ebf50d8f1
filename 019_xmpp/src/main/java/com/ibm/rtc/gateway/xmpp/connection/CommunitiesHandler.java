/*
 * A singleton that answers requests for the list of configured communities over a plain socket,
 * listening on port 5270 unless setPort is called first. startListening starts one background
 * thread that accepts connections and serves each in turn through handleSocket. handleSocket
 * writes an empty openToXMPPProxy element, then reads until it sees a Getcommunityinfo element,
 * and replies with a Communities element that holds every XMPPCommunity in communityByName. The
 * two maps are shared state that other code fills through the getters and setters.
 */
package com.ibm.rtc.gateway.xmpp.connection;

import com.ibm.rtc.gateway.xmpp.community.XMPPCommunity;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class CommunitiesHandler {

	/**
	 * Built with no namespace, so QName.equals matches only an element whose namespace URI is
	 * empty and whose local name is exactly Getcommunityinfo.
	 */
	private static final QName Getcommunityinfo = new QName("Getcommunityinfo");
	private static final String className = CommunitiesHandler.class.getName();
	private static final Logger logger = Logger.getLogger(className,
			"com.ibm.rtc.gateway.xmpp.connection.connection");

	private static CommunitiesHandler instance = new CommunitiesHandler();

	private CommunitiesHandlerThread connectionHandlerInThread = null;

	/**
	 * Read only when startListening builds the listener thread, so setPort has no effect on a
	 * listener that is already running.
	 */
	private int port = 5270;

	/**
	 * handleSocket reads this through its getter on every request, so a map swapped in by
	 * setCommunityByName is used from the next request on.
	 */
	private Hashtable<String, XMPPCommunity> communityByName;
	private Hashtable<String, String> domainToCommunityName;


	public static CommunitiesHandler getInstance() {
		return instance;
	}

	private CommunitiesHandler() {
		this.communityByName = new Hashtable<String, XMPPCommunity>();
		this.domainToCommunityName = new Hashtable<String, String>();
	}

	public int getPort() {
		return port;
	}

	public int getProtocol(){
		// Always 0, the value ConnectionHandler.TCP uses.
		return 0;
	}

	public boolean isAuthenticateConnections(){
		return false;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Runs on the single listener thread, so the next accept waits until this request has been
	 * answered or has failed.
	 */
	private void handleSocket(Socket socket) throws SAXException {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(className, "handleIncomingSocket");
		}

		ConnectionIn connect = new ConnectionIn(socket);
		XMLWriter writer = connect.getWriter();

		// The greeting is flushed before any read so the peer receives it before it must send its
		// request; a SAXException here goes up to run, which logs it.
		writer.writeStartElement("openToXMPPProxy");
		writer.writeEndElement();
		writer.flush();

		XMLReader reader = connect.getReader();

		try {
			XMLEvent event = null;
			StartElement element = null;
			// Skips events until the community info request arrives
			reader_state: while (reader.hasNext()) {
				event = reader.nextEvent();

				// Skipping the start-document event lets the stream's first element be tested in
				// this same pass.
				if (event.isStartDocument()) {
					event = reader.nextEvent();
				}

				if (event.isStartElement()) {
					element = (StartElement)event;
					if (element.getName().equals(Getcommunityinfo)) {
						writer.writeStartElement("Communities");
						// Hashtable enumeration order is unspecified; an empty map yields an empty
						// Communities element.
						for (Enumeration<XMPPCommunity> e = getCommunityByName().elements(); e.hasMoreElements();) {
							XMPPCommunity community = e.nextElement();
							community.writeToStream(writer);
						}
						writer.writeEndElement();
						writer.flush();
						// One reply per connection; if the stream ends first, the loop exits and
						// nothing is written.
						break reader_state;
					}
				}
			}
		} catch (Exception e) {
			// Any read or write failure is logged and the connection dropped here, not rethrown.
			logger.logp(Level.SEVERE, className, "authenticateConnectionIn", "error.authenticate.connection.in", e);
			connect.disconnect();
		}
		
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(className, "handleIncomingSocket");
		}
	}

	public void startListening() {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(className, "startListening");
		}
		// stopListening leaves this field set, so calling startListening after a stop starts no
		// new thread.
		if (connectionHandlerInThread==null){
			connectionHandlerInThread = new CommunitiesHandlerThread(port);
			connectionHandlerInThread.startThread();
		}
		
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(className, "startListening");
		}
	}

	public void stopListening() {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(className, "stopListening");
		}
		
		if (connectionHandlerInThread!=null){
			// Only clears the thread field; the loop sees it after accept returns, so the listener
			// ends after serving one more connection.
			connectionHandlerInThread.stopThread();
		}
				
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(className, "startListening");
		}
	}
 
	private final class CommunitiesHandlerThread implements Runnable {
		private final String className = CommunitiesHandlerThread.class.getName();
		/**
		 * Volatile so the accept loop sees stopThread's change.
		 */
		private volatile Thread thread;
		private ServerSocket serverSocket;

		public CommunitiesHandlerThread(int port) {
			try {
				// If binding fails, serverSocket stays null and run exits at once.
				this.serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				logger.logp(Level.SEVERE, className, "authenticateConnectionOut", "error.connection.handler", e);
			}
		}
		
		public void startThread(){
			thread = new Thread(this);
			thread.start();
		}
		
		public void stopThread(){
			thread = null;
		}

		@Override
		public void run() {
			if (logger.isLoggable(Level.FINER)){
				logger.entering(className, "run");
			}
			if (serverSocket != null) {
				Thread thisThread = Thread.currentThread();
				// The check against the current thread makes any other thread that runs this
				// object leave at once.
				while (thread != null && thread == thisThread) {
					try {
						// accept new connections
						Socket socket = serverSocket.accept(); 
						handleSocket(socket);
					} catch (IOException ioe) {
						logger.logp(Level.SEVERE, "ConnectionHandlerIn", "ConnectionHandlerInThread", ioe.getLocalizedMessage(), ioe);
					} catch (SAXException e) {
						logger.logp(Level.SEVERE, "ConnectionHandlerIn", "ConnectionHandlerInThread", e.getLocalizedMessage(), e);
					}
				}
			}
			if (logger.isLoggable(Level.FINER)){
				logger.exiting(className, "run");
			}
		}
	}

	public Hashtable<String, XMPPCommunity> getCommunityByName() {
		return communityByName;
	}

	public void setCommunityByName(Hashtable<String, XMPPCommunity> communityByName) {
		this.communityByName = communityByName;
	}

	public Hashtable<String, String> getDomainToCommunityName() {
		return domainToCommunityName;
	}

	public void setDomainToCommunityName(Hashtable<String, String> domainToCommunityName) {
		this.domainToCommunityName = domainToCommunityName;
	}

}
