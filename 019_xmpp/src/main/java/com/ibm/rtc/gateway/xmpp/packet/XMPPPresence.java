package com.ibm.rtc.gateway.xmpp.packet;

import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * 
 * Represents the basic XMPP packet type of presence.
 *
 */
public class XMPPPresence extends XMPPPacket {
	
	private static final javax.xml.namespace.QName PRESENCE = new QName("jabber:server", "presence");
	private static final QName SHOW = new QName("jabber:server", "show");
	private static final QName STATUS = new QName("jabber:server", "status");
	private static final QName PRIORITY = new QName("jabber:server", "priority");
	private static final QName ERROR = new QName("jabber:server", "error");
	
	/*
	 	From XMPP spec:
	 	type=
		        error probe subscribe subscribed unavailable unsubscribe unsubscribed
	 */

	private static final int TYPE_NONE = -1; 
	private static final int TYPE_SUBSCRIBE = 0;
	private static final int TYPE_SUBSCRIBED = 1;
	private static final int TYPE_STATUS = 2; // no type is sent..
	private static final int TYPE_UNAVAILABLE = 3;
	private static final int TYPE_UNSUBSCRIBE = 4;
	private static final int TYPE_UNSUBSCRIBED = 5;
	private static final int TYPE_ERROR = 6;
	private static final int TYPE_PROBE = 7;
	
	/**
	 * Indexed by the TYPE_ constants, so this order must match their values 0 to 7; toString shows
	 * NONE for any value outside the array.
	 */
	private static final String[] TYPE_VALUES = new String[] {"SUBSCRIBE", "SUBSCRIBED", "STATUS", "UNAVAILABLE", "UNSUBSCRIBE", "UNSUBSCRIBED", "ERROR", "PROBE"};
	
	// jabber status
	private static final int STATUS_NONE = -1; 
	private static final int STATUS_AVAILABLE = 0;
	private static final int STATUS_AWAY = 1;
	private static final int STATUS_CHAT = 2;
	private static final int STATUS_DND = 3;
	private static final int STATUS_XA = 4;
	
	/**
	 * Indexed by the STATUS_ constants, so this order must match their values 0 to 4.
	 */
	private static final String[] STATUS_VALUES = new String[] {"AVAILABLE", "AWAY", "CHAT", "DND", "XA"};

	/**
	 * One of the TYPE_ constants above
	 * type determining response to the presence
	 */
	protected int type;
	
	/**
	 * Unique ID used to match requests to responses
	 */
	protected String id;
	
	/**
	 * One of the STATUS_ constants above
	 * Status showing what the user is doing in their application
	 */
	protected int status = STATUS_NONE;
	
	/**
	 * User defined status message defined in their client.
	 */
	protected String statusMsg;
	
	/**
	 * User defined priority
	 */
	protected int priority;
	
	/**
	 * No-arg constructor.
	 */
	public XMPPPresence() {
		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param from the originator of the presence packet
	 * @param to the receiver of the presence packet
	 */
	public XMPPPresence(String from, String to){
		this.from = from;
		this.to = to;
	}
	
	@Override
	public boolean isPresence() {
		return true;
	}
	
	/**
	 * Reverses the sender and recipient.
	 */
	public void reverseFromTo(){
		String swap = getJID();
		setJID(to);
		to = swap;
	}
	
	//setters
	public void setType(int type){
		this.type = type;
	}
	
	public void setStatus(int status){
		this.status = status;
	}
	
	// Takes the XMLStream and builds a valid XMPPPresence object from it.
	@Override
	public void readFromStream(StartElement e, XMLReader r) throws SAXException {
		
		to = StAXHelper.getAttribute(e, "to");
		id = StAXHelper.getAttribute(e, "id");
		setJID(StAXHelper.getAttribute(e, "from"));
		setXmppCommunityName(StAXHelper.getAttribute(e, "XMPPCommunityName"));
		
		String stype = StAXHelper.getAttribute(e, "type");

		String showText = null;
		String priorityText = null;
		
		XMLEvent event;
		// Unrecognised child elements are skipped; the loop stops at the closing presence element,
		// so each presence consumes exactly its own events.
		while (r.hasNext()){
			event = r.nextEvent();
			
			if (event.isStartElement()) {
				StartElement ee = (StartElement) event;
				
				if (ee.getName().equals(XMPPPresence.SHOW)){
					// Each read consumes the element's end tag, so the loop never sees the end of
					// show, status or priority.
					showText = readSimpleElementValue(r);
					
				} else if (ee.getName().equals(XMPPPresence.STATUS)){
					statusMsg = readSimpleElementValue(r);

				} else if (ee.getName().equals(XMPPPresence.PRIORITY)){
					priorityText = readSimpleElementValue(r);
				}
				
				
			} else if (event.isEndElement()){
				EndElement eee = (EndElement) event;
				if (eee.getName().equals(PRESENCE)){
					break;
				}
			}
		}		
		
		if (priorityText != null){
			// Throws NumberFormatException on a non-numeric priority, which ends the read after
			// every child element has already been consumed.
			priority = Integer.parseInt(priorityText);
		}
		
		if (stype != null) {
			// An unrecognised type string leaves type unchanged, which for a new packet is 0, the
			// same value as TYPE_SUBSCRIBE.
			setTypeFromTypeAttribute(stype);
			
		} else {
			// A presence with no type attribute is a status update, and only then is the show
			// element mapped to a status.
			type = TYPE_STATUS;
			
			if (showText == null) {
				// A missing or empty show means available; an unrecognised show value leaves
				// status at its previous value, which defaults to STATUS_NONE.
				status = STATUS_AVAILABLE;
				
			} else if (showText.equals("away")){
				status = STATUS_AWAY;
				
			} else if (showText.equals("chat")){
				status = STATUS_CHAT;
				
			} else if (showText.equals("dnd")){
				status = STATUS_DND;
				
			} else if (showText.equals("xa")){
				status = STATUS_XA;
				
			}
		}
	}
	
	// Reads a value, assumes we are ready where characters start
	private String readSimpleElementValue(XMLReader r) throws SAXException {
		// Text arriving as several Characters events is joined; the first non-character event,
		// normally the end tag, is consumed and discarded.
		StringBuffer sb = new StringBuffer();
		
		XMLEvent ev = r.nextEvent();		
		while (ev.isCharacters()){			
			sb.append(((Characters) ev).getData());
			ev = r.nextEvent();						
		}		
				
		// An empty element gives null, not an empty string, so callers treat it the same as an
		// absent one.
		return sb.length() == 0 ? null : sb.toString();
	}
	
	// Translates a String such as subscribe to the TYPE_ constant
	private void setTypeFromTypeAttribute(String stype){
		
		if (stype.equals("subscribe")){
			type = TYPE_SUBSCRIBE;
			
		} else if (stype.equals("subscribed")){
			type = TYPE_SUBSCRIBED;
			
		} else if (stype.equals("unavailable")){
			type = TYPE_UNAVAILABLE;
			
		} else if (stype.equals("unsubscribe")){
			type = TYPE_UNSUBSCRIBE;
			
		} else if (stype.equals("unsubscribed")){
			type = TYPE_UNSUBSCRIBED;
			
		} else if (stype.equals("error")){
			type = TYPE_ERROR;
			
		} else if (stype.equals("probe")){
			type = TYPE_PROBE;
			
		}
	}
	
	/**
	 * @return the status message set by the user in their chat client
	 */
	public String getStatusMessage(){
		return statusMsg;
	}
	
	/**
	 * Sets the status message
	 * @param statusMsg the new status message
	 */
	public void setStatusMessage(String statusMsg){
		this.statusMsg = statusMsg;
	}
	
	public boolean isStatusAway(){
		return status == STATUS_AWAY;
	}
	
	public boolean isStatusAvailable(){
		return status == STATUS_AVAILABLE;
	}
	
	public boolean isStatusDND(){
		return status == STATUS_DND;
	}
	
	public boolean isStatusChat(){
		return status == STATUS_CHAT;
	}
	
	public boolean isStatusXA(){
		return status == STATUS_XA;
	}

	public boolean isStatusNone() {
		return status == STATUS_NONE;
	}
	
	// Now basic types
	
	public boolean isTypeSubscribe(){
		return type == TYPE_SUBSCRIBE;
	}
	
	public boolean isTypeSubscribed(){
		return type == TYPE_SUBSCRIBED;
	}
	
	public boolean isTypeStatus(){
		return type == TYPE_STATUS;
	}
	
	public boolean isTypeUnsubscribe(){
		return type == TYPE_UNSUBSCRIBE;
	}
	
	public boolean isTypeUnsubscribed(){
		return type == TYPE_UNSUBSCRIBED;
	}
	
	public boolean isTypeUnavailable(){
		return type == TYPE_UNAVAILABLE;
	}
	
	public boolean isTypeError(){
		return type == TYPE_ERROR;
	}
	
	public boolean isTypeProbe(){
		return type == TYPE_PROBE;
	}
	
	public void setTypeSubscribe(){
		type = TYPE_SUBSCRIBE;
	}
	
	public void setTypeSubscribed(){
		type = TYPE_SUBSCRIBED;
	}
	
	public void setTypeStatus(){
		type = TYPE_STATUS;
	}
	
	public void setTypeUnsubscribe(){
		type = TYPE_UNSUBSCRIBE;
	}
	
	public void setTypeUnsubscribed(){
		type = TYPE_UNSUBSCRIBED;
	}
	
	public void setTypeUnavailable(){
		type = TYPE_UNAVAILABLE;
	}
	
	public void setTypeError(){
		type = TYPE_ERROR;
	}
	
	public void setTypeProbe(){
		type = TYPE_PROBE;
	}
	
	public void setTypeNone(){
		type = TYPE_NONE;
	}
	
	
	// status setters
	public void setStatusAway(){
		status = STATUS_AWAY;
	}
	
	
	public void setStatusAvailable(){
		status = STATUS_AVAILABLE;
	}
	
	
	public void setStatusDND(){
		status = STATUS_DND;
	}
	
	
	public void setStatusChat(){
		status = STATUS_CHAT;
	}


	public void setStatusXA(){
		status = STATUS_XA;
	}

	
	// Writes out an XMPPPresence object to a stream
	@Override
	public void writeToStream(XMLWriter w) throws SAXException {
		w.writeStartElement("presence");
		w.writeAttribute("to", to);
		w.writeAttribute("from", getJID());
		if(getXmppCommunityName()!=null) {
			w.writeAttribute("XMPPCommunityName", getXmppCommunityName());			
		}
		
		// Only one branch applies, so a status packet never gets a type attribute, and show is
		// written only for statuses other than available.
		if (type == TYPE_SUBSCRIBE){
			w.writeAttribute("type", "subscribe");
			
		} else if (type == TYPE_SUBSCRIBED){
			w.writeAttribute("type", "subscribed");
			
		} else if (isTypeUnavailable()){
			w.writeAttribute("type", "unavailable");
			
		} else if (type == TYPE_STATUS && !isStatusAvailable()){
			w.writeStartElement("show");
				w.writeCharacters(getXMPPStatusString());
			w.writeEndElement();
			
		} else if (type == TYPE_PROBE){
			w.writeAttribute("type", "probe");
			
		} else if (type == TYPE_UNSUBSCRIBED){
			w.writeAttribute("type", "unsubscribed");
			
		} else 	if (type == TYPE_UNSUBSCRIBE){
			w.writeAttribute("type", "unsubscribe");
			
		} else 	if (type == TYPE_ERROR){
			w.writeAttribute("type", "error");
			
		}
		
		// An empty status message is treated as absent and no status element is written.
		if (statusMsg != null && statusMsg.length() > 0){
			w.writeStartElement("status");
				w.writeCharacters(statusMsg);
			w.writeEndElement();
		}
		w.writeEndElement();

		// Flushed so the whole stanza is sent before the call returns.
		w.flush();
	}
	
	
	private String getXMPPStatusString() {
		// Map our status to the xmpp status
		if (isStatusDND()) return "dnd";
		if (isStatusXA()) return "xa";
		if (isStatusChat()) return "chat";
		if (isStatusAway()) return "away";
		
		// Only available or none reach here; available never calls this method because
		// writeToStream leaves out show for it.
		return "";
	}

	/**
	 * @return information about the XMPPPresence like attributes, what type it is and status message
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("com.ibm.rtc.gateway.xmpp.packet.XMPPPresence[");
		
		String typeString = "NONE";
		if (type >= 0 && type < TYPE_VALUES.length){
			typeString = TYPE_VALUES[type];
		}
		
		sb.append("Type=");
		sb.append(typeString);
		
		// The variable is reused for the status name.
		typeString = "NONE";
		if (status >= 0 && status < STATUS_VALUES.length){
			typeString = STATUS_VALUES[status];
		}
		
		sb.append(",Status=");
		sb.append(typeString);
		
		sb.append(", From=");
		sb.append(getJID());
		
		sb.append(", To=");
		sb.append(to);
		
		if (statusMsg != null){
			sb.append(", Message=");
			sb.append(statusMsg);
		}
		
		
		sb.append("]");
		
		return sb.toString();
	}

	/**
	 * @return whether this presence is trying to subscribe
	 */
	public boolean isSubscribe() {
		return type == TYPE_SUBSCRIBE;
	}

	/**
	 * @return whether this presence subscribed another user
	 */
	public boolean isSubscribed() {
		return type == TYPE_SUBSCRIBED;
	}

	/**
	 * @return the id of the presence stanza
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id of the stanza
	 * @param id the new id
	 */
	public void setId(String id) {
		this.id = id;		
	}
	
	

}
