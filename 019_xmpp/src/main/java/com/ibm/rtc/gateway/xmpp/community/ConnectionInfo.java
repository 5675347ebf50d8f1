/*
 * Holds the port, transport and auth alias of a connection, read from and written to the
 * attributes of a ConnectionInfo element and exposed through the RTCServer getters. XMPPCommunity
 * reads one when it meets this element inside a community. When writing, it copies a connection's
 * auth alias, port and transport into a fresh instance to serialize.
 */
package com.ibm.rtc.gateway.xmpp.community;

import com.ibm.rtc.gateway.dto.interfaces.ConnectionType;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class ConnectionInfo implements StanzaElement, RTCServer {

	private static final long serialVersionUID = 2332550974651525773L;

	public static final QName QNAME = new QName("", "ConnectionInfo");

	/**
	 * Port and transport stay 0 on a fresh object when their attributes are absent.
	 */
	private int port;
	private String authAlias;
	private ConnectionType connectionType;
	private Collection customProperties;
	private int transport;

	public void readFromStream(StartElement startEvent, XMLReader reader) throws SAXException {

		String portString = StAXHelper.getAttribute(startEvent, "port");
		if (portString != null) {
			// Integer.parseInt throws NumberFormatException, not SAXException, for non-numeric
			// text; a missing attribute leaves the field as it was.
			this.port = Integer.parseInt(portString);
		}

		String transport = StAXHelper.getAttribute(startEvent, "transport");
		if (transport != null) {
			this.transport = Integer.parseInt(transport);
		}

		this.authAlias = StAXHelper.getAttribute(startEvent, "authAlias");

		XMLEvent event = reader.nextEvent();
		// Stops at the first end element, so the element is expected to have no children.
		while (!event.isEndElement()) {
			event = reader.nextEvent();
		}
	}

	public void writeToStream(XMLWriter writer) throws SAXException {

		writer.writeStartElement("ConnectionInfo");
		// Port and transport are always written, 0 included, so reading the output back restores
		// both values.
		writer.writeAttribute("port", String.valueOf(this.port));
		writer.writeAttribute("transport", String.valueOf(this.transport));

		if (authAlias != null) {
			writer.writeAttribute("authAlias", this.authAlias);
		}
		// Nothing is flushed here; when written from XMPPCommunity, the enclosing community write
		// flushes afterwards.
		writer.writeEndElement();
	}

	public String getAuthAlias() {
		return this.authAlias;
	}

	public ConnectionType getConnectionType() {
		return this.connectionType;
	}

	public Collection getCustomProperties() {
		return this.customProperties;
	}

	/**
	 * Name, UId and host address have no backing fields and always return null.
	 */
	public String getName() {
		return null;
	}

	public String getUId() {
		return null;
	}

	public String getHostAddress() {
		return null;
	}

	public int getPort() {
		return this.port;
	}

	public int getTransport() {
		return this.transport;
	}

	public void setAuthAlias(String authAlias) {
		this.authAlias = authAlias;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTransport(int transport) {
		this.transport = transport;
	}
}
