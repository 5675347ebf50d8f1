package com.ibm.rtc.gateway.xmpp.packet;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;

import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * A packet read from or written to an XML stream.
 *
 */
public abstract class XMPPPacket implements StanzaElement{
	
	/**
	 * The ID of the entity that the packet is to (or from, if this is an incoming
     * packet).
	 */
	protected String to;
	protected String from;
	
	protected String resource;
	protected String jid;

    protected String xmppCommunityName;
    
	
	/**
	 * Default constructor for creating a packet from an input stream.
	 */
	public XMPPPacket(){
	}


	public XMPPPacket( String to, String from ){
		this.to = to;
		this.from = from;
	}


	/**
	 * Get the id of the entity that sent the packet.
	 */
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Gets the id of the entity that the packet was sent to.
     *
     * @return the entity ID
	 */
	public String getTo() {
		return to;
	}

	/**
	 * Convenience methods for checking the packet type.
	 */
	public boolean isMessage() {
		return false;
	}
	public boolean isPresence() {
		return false;
	}
	public boolean isIq() {
		return false;
	}
	
	public void setTo( String to ) {
		this.to = to;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("from: ").append(from).append(" to: ").append(to).append(" id: ");
		return sb.toString();
	}
	
	/**
	 * Reads the packet from the stream, given its already read start element.
     */
	 public abstract void readFromStream(StartElement element, XMLReader reader) throws SAXException;
	/**
	 * Writes the packet to the stream.
	 */
	public abstract void writeToStream(XMLWriter writer) throws SAXException;


	public String getResource() {
		return resource;
	}


	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * Built once from from plus "/resource" and then cached; later setFrom or setResource calls do
	 * not change it.
	 */
	public String getJID(){
		if( jid == null ){
			jid = from;
			if( resource != null ){
				StringBuffer jidBuf = new StringBuffer( jid ) ;
				jidBuf.append("/");
				jidBuf.append(resource);
				jid = jidBuf.toString();
			}
		}
		return jid;
	}
	
	public void setJID( String jid ){
		if( jid == null ){
			return;
		}
		this.jid = jid;
		// Keeps from and resource in step with the full id, e.g. "a@x/home" gives from "a@x" and
		// resource "home".
		splitJID();
	}
	
	protected void splitJID(){
		// An id with no text other than "/" makes nextToken throw NoSuchElementException.
		StringTokenizer tokens = new StringTokenizer( jid,  "/" );
		from = tokens.nextToken();
		// Text after a second "/" is dropped, and a resource from an earlier id stays when the new
		// one has none.
		if( tokens.hasMoreTokens() ){
			resource = tokens.nextToken();
		}
	}
	
	/**
	 * Sender's full id plus receiver, lower-cased, e.g. "a@x/home_b@y"; throws if to is null.
	 */
	public String getSubscriptionKey(){
		return new StringBuffer( getJID().toLowerCase() ).append("_").append( to.toLowerCase()).toString();
	}
	
	/**
	 * Reverse order to the subscription key and uses the bare sender, e.g. "b@y_a@x".
	 */
	public String getNotificationKey(){
		return new StringBuffer( to.toLowerCase() ).append("_").append( getFrom().toLowerCase()).toString();
	}


	public String getXmppCommunityName() {
		return xmppCommunityName;
	}


	public void setXmppCommunityName(String xmppCommunityName) {
		this.xmppCommunityName = xmppCommunityName;
	}
}
