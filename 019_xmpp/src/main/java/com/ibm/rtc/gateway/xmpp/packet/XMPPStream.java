package com.ibm.rtc.gateway.xmpp.packet;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Attribute;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * 
 * Represents the Stream sent across the channel for XMPP. 
 * The Stream is the jabber stream header
 *
 */
public class XMPPStream extends XMPPPacket {

	private static final long serialVersionUID = -5161527811212757369L;

	public static final QName QNAME = new QName("http://etherx.jabber.org/streams","stream");
	public static final String ACCEPT_LOCAL_PART = "stream:stream";
	
	private String version;
	private String id; //id of the stream.
	
	private boolean isDialback;
	
	/**
	 * No-arg constructor.
	 */
	public XMPPStream() {}
	
	/**
	 * Constructor.
	 * 
	 * @param from the originator of the packet
	 * @param to the recipient of the packet
	 */
	public XMPPStream(String from, String to){
		super(from, to);
	}
	
	/**
	 * Sets the version of the stream element.
	 * @param version the xmpp version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * @return the version of the stream element.
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @return the ID of the stream
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * Sets the id of the stream
	 * @param id the id of the stream
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return whether the stream is using dialback
	 */
	public boolean isDialback() {
		return isDialback;
	}
	
	/**
	 * Sets whether this stream should use dialback for authentication
	 * @param isDialback if it is to use dialback
	 */
	public void setDialback(boolean isDialback) {
		this.isDialback = isDialback;
	}

	@Override
	public void readFromStream(StartElement startStreamElement, XMLReader r) throws SAXException {
		if(startStreamElement==null) {
			throw new IllegalArgumentException();
		}
		
		// the element name is not verified
		if(!startStreamElement.getName().equals(QNAME)) {
		}
		
		// Attributes are looked up with no namespace, so namespaced attributes of the same local
		// name are ignored.
		Attribute toAtt = startStreamElement.getAttributeByName(new QName("","to"));
		if(toAtt !=null){
			setTo(toAtt.getValue());
		}
		
		Attribute fromAtt = startStreamElement.getAttributeByName(new QName("","from"));
		if(fromAtt !=null){
			setFrom(fromAtt.getValue());
		}
		
		Attribute idAtt = startStreamElement.getAttributeByName(new QName("","id"));
		if(idAtt !=null){
			id = idAtt.getValue();
		}
		
		Attribute versionAtt = startStreamElement.getAttributeByName(new QName("", "version"));
		if(versionAtt != null) {
			version = versionAtt.getValue();
		}
		
		// Dialback is detected from the namespace declaration on the stream header, not from any
		// attribute.
		isDialback = r.hasNamespaceDeclaration("jabber:server:dialback");
		
	}

	@Override
	public void writeToStream(XMLWriter w) throws SAXException {
		
		// Only the start tag is written; the element stays open for the life of the stream and is
		// closed by XMPPStreamEnder.
		w.writeStartElement(QNAME.getNamespaceURI(), "stream");
		w.writeDefaultNamespace("jabber:server");
		
		
		if(to!=null) {
			w.writeAttribute("to", to);
		}
		
		if(from!=null) {
			w.writeAttribute("from", from);
		}
		
		if(id!=null) {
			w.writeAttribute("id", id);
		}
		
		if(version != null) {
			w.writeAttribute("version", version);			
		}

		if(isDialback) {
			// Declares the db prefix so dialback elements can be sent later inside this stream.
			w.writeNamespace("db", "jabber:server:dialback");
		}
		
		// Closes the open start tag without ending the element
		w.writeCharacters("");
		
		// The header must reach the peer before anything else is sent on the stream.
		w.flush();
	}
	
}
