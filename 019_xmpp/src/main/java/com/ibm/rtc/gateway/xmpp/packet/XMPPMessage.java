/*
 * Models a message stanza with a body, an optional thread and a type that defaults to "chat". The
 * sender is handled as a full JID: readFromStream passes the from attribute to setJID, which
 * splits it into the bare sender and the resource. writeToStream writes getJID back, so the
 * resource survives a read followed by a write. readFromStream walks events until the closing
 * jabber:server message, keeping the first body and the thread text.
 */
package com.ibm.rtc.gateway.xmpp.packet;

import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.text.Collator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class XMPPMessage extends XMPPPacket {
	
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(XMPPMessage.class.getName());
	
	private static final QName QNAME = new QName("jabber:server", "message" );
	
	private static final QName Body = new QName( "jabber:server","body" ); 
	private static final QName Thread = new QName( "jabber:server","thread" );
	private static final QName Subject = new QName( "jabber:server","subject" ); 

	protected String message;
	protected String type = "chat";
	
	private String threadId;

	
	public XMPPMessage(){
		super();
	}

	public XMPPMessage(String to, String from, String message) {
		super( to, from );
		this.message = message;
	}

	public boolean isMessage() {
		return true;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setThread( String threadId) {
		this.threadId = threadId;
	}
	
	public String getThread() {
		return this.threadId;
	}

	public void reverseFromTo() {
		// getJID includes the resource. setJID(to) then makes the old recipient the sender,
		// splitting it into from and resource, and the old full sender JID becomes to. A null to
		// leaves the sender unchanged, because setJID ignores null.
		String temp =  getJID();
		setJID(to);
		to = temp;	
	}


	public void setType(String type){
		this.type = type;
	}
	
	public String getType(){
		return type;
	}

	public String getIMUniqueSessionId(){
		// Both sides are lower-cased and ordered by the default locale's Collator, so the key is
		// the same in either direction. A message from "Bob@x" to "alice@y" and its reply both
		// give "alice@y_bob@x". Both from and to must be set.
		String from = this.from.toLowerCase() ;
		String to = this.to.toLowerCase();
		
		if( Collator.getInstance().compare(from, to) < 0 ){
			return new StringBuffer(from).append("_").append(to).toString();
		}else{
			return new StringBuffer(to).append("_").append(from).toString();
		}
	}

	public void readFromStream( StartElement event, XMLReader reader ) throws SAXException{		
		to = StAXHelper.getAttribute(event, "to");

		setJID(StAXHelper.getAttribute(event, "from"));
		
		type = StAXHelper.getAttribute(event, "type");
		
		if( type == null ){
			type = "chat";
		}
		
		setXmppCommunityName(StAXHelper.getAttribute(event, "XMPPCommunityName"));

		XMLEvent e = null;
		
		boolean messageRead = false;
		boolean amDone = false;
		while( ! amDone ){
			e = reader.nextEvent();
			if( e.isStartElement() ){
				StartElement tmpel = (StartElement)e;
				// Body and thread are matched on name and the jabber:server namespace; a body in
				// any other namespace falls to the logging branch.
				if( tmpel.getName().equals( Body ) ){
					// Only the first body is kept.
					if( ! messageRead ) {
						StringBuffer buf = new StringBuffer();
						// Gathers consecutive text events, since the body text may come in several
						// pieces. The loop stops on the body's end element, which the end check
						// below sees as not the message end.
						for( e = reader.nextEvent() ; e.isCharacters() ; e = reader.nextEvent() ){
							buf.append( ((Characters)e).getData() );
						}
						message = buf.toString();
						messageRead = true;
					}
				}else if( tmpel.getName().equals( Thread ) ){
					// Takes only the first text event of the thread; after it, the following
					// nextEvent steps over the thread's end element.
					e = reader.nextEvent();
					if( e.isCharacters() ){
						setThread(((Characters)e).getData() );
						e = reader.nextEvent();
					}
				}else {
					if( logger.isLoggable( Level.FINEST ))
						logger.log( Level.FINEST , "Reading message: " + e );
				}
			}
			// Only the jabber:server message end stops the loop; the ends of body, thread or other
			// children pass through.
			if( e.isEndElement() ){
				amDone = ((EndElement)e).getName().equals(QNAME);
			}			
		}
	}

	public void writeToStream(XMLWriter writer) throws SAXException {
		
		writer.writeStartElement("message");
	    writer.writeAttribute( "to",   to);
	     
	    // Writes the full JID, including the resource, as from.
	    writer.writeAttribute( "from", getJID() );
	    writer.writeAttribute( "type", type);
	    // The language is always written as "en".
	    writer.writeAttribute( "xml:lang", "en"  );
	    
	    if( getXmppCommunityName() != null ){
	    	writer.writeAttribute( "XMPPCommunityName",  getXmppCommunityName());
	    }
	    // The body element is written unconditionally, while the thread is written only when it is
	    // non-empty.
	    writer.writeStartElement( "body") ;
	    writer.writeCharacters(message);
	    writer.writeEndElement();
	    
	    if( threadId != null && threadId.length() > 0 ){
		    writer.writeStartElement( "thread") ;
		    writer.writeCharacters(threadId);
		    writer.writeEndElement();
	    }
	    writer.writeEndElement();
	    
	    writer.flush();

	}
	
	public String toString(){
		return new StringBuffer( "\n======Message======\n" )
		.append( "Type: ").append( type ).append("\n")
		.append( "From: ").append( from ).append("\n")
		.append( "To:   ").append( to ).append("\n")
		.append( "Thread: ").append( threadId ).append("\n")
		.append( "Body: ").append( message ).append("\n")
		.append( "=======End=======\n" ).toString();
	}
	

}
