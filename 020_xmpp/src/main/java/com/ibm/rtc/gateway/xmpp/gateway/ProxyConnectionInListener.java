/*
 * Accepts inbound connections on a cluster node's internal port. Each new connection first gets
 * the opening of an XML stream written to it: a "stream" element in the jabber streams namespace
 * with id "proxy". Only then is the connection handed to the inherited listener logic. Each packet
 * listener is wired to fresh proxy-side instant messaging, subscription and notification handlers,
 * so that traffic is passed on rather than handled locally.
 */
package com.ibm.rtc.gateway.xmpp.gateway;

import com.ibm.rtc.gateway.xmpp.conn.AbstractConnectionInListener;
import com.ibm.rtc.gateway.xmpp.conn.PacketListener;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.impl.ProxyInstantMessager;
import com.ibm.rtc.gateway.xmpp.impl.ProxyNotifier;
import com.ibm.rtc.gateway.xmpp.impl.ProxySubscriber;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * Proxy server implements and sets notifier, IM and subscriber to pass on message to gateway servers
 */
public class ProxyConnectionInListener extends AbstractConnectionInListener {

	private static final String className = ProxyConnectionInListener.class.getName();
	private static final Logger logger = Logger.getLogger(className);

	/** {@inheritDoc} */
	@Override
	protected void setHandlers(PacketListener newPacketListener){
		if (logger.isLoggable(Level.FINER))
			logger.entering(className, "setHandlers", newPacketListener.getSource());
		
		// New handler objects are created for every listener, so no handler state is shared
		// between connections.
		newPacketListener.setXMPPInstantMessager(new ProxyInstantMessager());
		newPacketListener.setXMPPSubscriber(new ProxySubscriber());
		newPacketListener.setXMPPNotifier(new ProxyNotifier());
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(className, "setHandlers");
	}
	
	@Override
	public void incomingConnection(ConnectionIn newConnectionIn){
		XMLWriter xmlWriter = newConnectionIn.getWriter();
		
		try {
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("stream");
			xmlWriter.writeDefaultNamespace("http://etherx.jabber.org/streams");
			xmlWriter.writeAttribute("id", "proxy");
			xmlWriter.writeCharacters("");
		} catch (SAXException e){
			// A failed header write is rethrown unchecked, so the connection never reaches the
			// inherited registration below.
			throw new IllegalStateException(e);
		}
		// Called last so the stream opening is on the wire before any inherited processing of the
		// connection.
		super.incomingConnection(newConnectionIn);
	}
	
}
