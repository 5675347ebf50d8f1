package com.ibm.rtc.gateway.xmpp.gateway;

import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;
import com.ibm.rtc.gateway.xmpp.state.ProxyConnectedState;
import com.ibm.rtc.gateway.xmpp.state.ProxyDisconnectedState;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Gateway for sending XMPP stanzas to a proxy at a given host and port.
 *
 * It uses only a disconnected and a connected state, and informs its
 * listener, if one is set, of connection changes.
 */
public class XMPPGatewayToProxy extends XMPPGateway {

	private static final long serialVersionUID = 1L;

	/** prevent construction without params */
	protected XMPPGatewayToProxy() {

		//Don't do anything in the super constructor
	}

	public XMPPGatewayToProxy(String host, int port) {

		try {

			// Protocol type 0 and null domains are used; the same port serves both for listening
			// and for the outbound connection.
			createConnectionInstances(host, port, 0,
							port, 0, null, null);

			createStates();
			setNextState("disconnected");

		} catch (IOException e) {
			// Don't expect this to happen
			throw new IllegalStateException("Unable to create connections to " + host + ":" + port, e);
		}
	}
	
	@Override
	protected void createStates() {

		String id = connOut.getHost()+":"+connOut.getPort();
		ProxyDisconnectedState disconnectedState = new ProxyDisconnectedState(this,
						connIn, connOut, id);

		ProxyConnectedState connectedState = new ProxyConnectedState(this,
						connIn, connOut, id);

		this.states.put("disconnected", disconnectedState);
		this.states.put("connected", connectedState);
	}

	@Override
	public void connIsDown(String fromDomain) {

		// The listener is optional here, unlike the base class, so notices are skipped until
		// setXMPPGatewayListener is called.
		if (listener != null) {
			super.connIsDown(fromDomain);
		}
	}

	@Override
	public void connIsUp(String toDomain) {

		if (listener != null) {
			super.connIsUp(toDomain);
		}
	}

	/** support sending stanza objects */
	public void send(StanzaElement stanza) {

		// Wrapped so the stanza travels the base send path, including queueing while disconnected.
		sendPacket(new StanzaPacket(stanza));
	}

	/**
	 * Wrapper class to translate between stanza objects and packets
	 */
	class StanzaPacket extends XMPPPacket {

		private static final long serialVersionUID = 1L;

		private final StanzaElement stanza;

		StanzaPacket(StanzaElement stanza) {

			this.stanza = stanza;
		}

		@Override
		public void readFromStream(StartElement startEle, XMLReader reader)
				throws SAXException {

			// A null stanza reads and writes nothing.
			if (stanza != null) {
				stanza.readFromStream(startEle, reader);
			}
		}

		@Override
		public void writeToStream(XMLWriter writer) throws SAXException {

			if (stanza != null) {
				stanza.writeToStream(writer);
			}
		}
	}

	public void setXMPPGatewayListener(XMPPGatewayListener l) {

		this.listener = l;
	}
}
