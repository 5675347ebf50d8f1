/*
 * Models one community both as a stream element and as the gateway Community interface. Reading
 * takes name, type and port from the start element, then walks the children. Domain text fills the
 * domain list, customProperties attributes fill the property table, and a ConnectionInfo child
 * becomes the connection; other children are logged and passed over until the community end.
 * Writing emits domains, then the connection, then the properties.
 */
package com.ibm.rtc.gateway.xmpp.community;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.Connection;
import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class XMPPCommunity implements StanzaElement, Community {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(XMPPCommunity.class.getName());
	private static final QName QNAME = new QName("community");	
	private static final QName Domain = new QName("domain");	
	private static final QName Properties = new QName("customProperties");
	
	private List<String> _domains = new ArrayList<String>();
	/**
	 * Hashtable rejects null keys and values, so every stored property has both a name and a
	 * value.
	 */
	private Hashtable<String, String> _properties = new Hashtable<String, String>();

	private String _servers, _name, _type;
	/**
	 * _propName and _value keep the pair from the last customProperties element read.
	 */
	private String _propName;
	private String _value;
	private boolean useDNS;
	private int port;
	
	private RTCServer connection;
	
	/**
	 * Returns a dns name for the server, routing entries will be found for this
	 * name
	 */
	public String getServers() {
		return _servers;
	}

	/**
	 * return true if we should use DNS for the community servers
	 */
	public boolean isUseDNS() {
		return useDNS;
	}

	public void readFromStream(StartElement startEvent, XMLReader reader) throws SAXException {
		
		_name = StAXHelper.getAttribute(startEvent, "name");		
		_type = StAXHelper.getAttribute(startEvent, "type");
		
		String portStr = StAXHelper.getAttribute(startEvent, "port");		
		if (portStr == null) {
			// A missing port falls back to 5269; a non-numeric one makes Integer.parseInt throw
			// NumberFormatException.
			portStr = "5269";  //GW port is the default
		}
		this.port = Integer.parseInt(portStr);
		
		@SuppressWarnings("unused")
		XMLEvent currElement = null;
		boolean done = false;
		
		while (!done) {
			XMLEvent event = reader.nextEvent();
			if (event.isStartElement()) {
				StartElement start = (StartElement)event;
				// QName equality compares namespace and local part, so domain and customProperties
				// match only in no namespace, while ConnectionInfo is matched on local name alone.
				if (start.getName().equals(Domain)) {
					StringBuffer sb = new StringBuffer();
					// Joins consecutive character events, since text may arrive split: "a" then
					// "b.c" gives "ab.c". The loop leaves event on the first non-text event,
					// normally the domain end, which the check below sees without ending the loop.
					// An empty domain element adds "".
					while ((event = reader.nextEvent()).isCharacters()) {
						sb.append(((Characters)event).getData());
					}
					_domains.add(sb.toString());					
				}
				else if (start.getName().equals(Properties)) {
					_propName = StAXHelper.getAttribute(start, "name");		
					_value = StAXHelper.getAttribute(start, "value");					
					// A customProperties element lacking name or value makes Hashtable.put throw
					// NullPointerException. Its end element arrives on the next pass and is
					// ignored.
					_properties.put(_propName, _value);
				} else if (start.getName().getLocalPart().equals(ConnectionInfo.QNAME.getLocalPart())) {
					// connection element
					ConnectionInfo connectionInfo = new ConnectionInfo();
					// ConnectionInfo consumes events through its own end, so event is still this
					// start element and the end check below is false.
					connectionInfo.readFromStream(start, reader);
					this.connection = connectionInfo;
				}
				else if (logger.isLoggable(Level.FINE)) {
					// Children of unrecognised elements are read by this same loop; their ends are
					// ignored unless named community.
					logger.log(Level.FINE, "Reading community: " + event);
				}								
			}
			if (event.isEndElement()) {
				EndElement end = (EndElement)event;			
				
				done = end.getName().getLocalPart().equals(QNAME.getLocalPart());
			}				
		}
	}

	public void writeToStream(XMLWriter writer) throws SAXException {		
		writer.writeStartElement("community");
		writer.writeAttribute("name", _name);
		writer.writeAttribute("type", _type);
		// The zero port is replaced on the object itself, so getPort returns 5269 after a write.
		if (this.port == 0) {
			this.port = 5269;  //GW port is default
		}
		
		if (_domains != null) {
			for (int i = 0; i < _domains.size(); i++) {
				writer.writeStartElement("domain");
				writer.writeCharacters((String)_domains.toArray()[i]);
				writer.writeEndElement();
			}
		}
		
		if (this.connection != null) {
			// Only auth alias, port and transport are copied, so any RTCServer implementation is
			// written in ConnectionInfo form.
			ConnectionInfo info = new ConnectionInfo();
			info.setAuthAlias(this.connection.getAuthAlias());
			info.setPort(this.connection.getPort());
			info.setTransport(this.connection.getTransport());
			info.writeToStream(writer);
		}
	
		/* Enumerate the keys rather than iterating the entries of _properties directly,
		 * so changes to the hash table during iteration do not cause a
		 * ConcurrentModificationException
		 */
		if (_properties != null) {
			Enumeration<String> keys = _properties.keys();
			while (keys.hasMoreElements()) {
				String propName = keys.nextElement();
				String propValue = _properties.get(propName);
				writer.writeStartElement("customProperties");
				writer.writeAttribute("name", propName);
				writer.writeAttribute("value", propValue);		
				writer.writeEndElement();				
			}
		}

		writer.writeEndElement();
		writer.flush();		
	}
	
	public void setDomains(List<String> _domains) {
		this._domains = _domains;
	}

	public void setName(String name) {
		this._name = name;
	}
	
	public void setProperties(Hashtable<String, String> _properties) {
		this._properties = _properties;
	}

	public void setType(String _type) {
		this._type = _type;
	}
	
	public List<String> getDomains() {
		return _domains;
	}

	public String getName() {
		return _name;
	}

	public String getPropName() {
		return _propName;
	}

	public void setPropName(String name) {
		_propName = name;
	}
	
	public Hashtable<String, String> getProperties() {
		return _properties;
	}

	public String getType() {
		return _type;
	}
	
	public Connection getConnection() {
		return this.connection;
	}

	// ------------------------------------------------------
	// THE FOLLOWING METHODS WERE ADDED TO SATISFY THE Community INTERFACE
	// ------------------------------------------------------

	public String[] getCustomPropertyNames() {
		return null;
	}

	public String getCustomPropertyValue(String name) {
		// Hashtable.get throws NullPointerException for a null name; an unknown name gives null.
		return _properties.get(name);
	}

	public ProtocolConnector getProtocolConnector() {
		return null;
	}

	public String getServiceProvider() {
		return this.getServers();
	}

	public String getUId() {
		return null;
	}

	public boolean isClearingHouse() {
		return false;
	}
	
	public boolean isInternalCommunity() {		
		// Comparing from the literal makes a null type return false instead of throwing.
		return "internal".equals(this._type);
	}


	public int getPort() {
		
		return this.port;
	}
	
	public void setPort(int port) {
		
		this.port = port;
	}

	public void setConnection(RTCServer connection) {
		
		this.connection = connection;
	}
}
