/*
 * Runs the originating side of XMPP server dialback on an outgoing connection. performHandshake
 * turns off the read timeout, writes a stream header and reads the reply header to get the
 * receiving server's stream id. Then, for each local domain (the connection's list, or else its
 * single from-domain), it makes a key from that id, the target domain, that local domain and the
 * server secret, sends it as db:result, and waits for the answer in receiveResult. The fromDomain
 * field changes on each pass, and the method returns true if any domain was accepted.
 */
package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Attribute;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class DialbackHandlerOut
{
	private static final String className = DialbackHandlerOut.class.getName();
	private final static Logger logger = Logger.getLogger(className, "com.ibm.rtc.gateway.xmpp.auth.auth");


	private String toDomain;
	private String fromDomain;

	/**
	 * The id from the receiving server's stream header; it goes into every key, so the receiver
	 * can only confirm the key for this stream.
	 */
	private String dbServerId;

	private final ConnectionOut outgoingConnection;


	public DialbackHandlerOut(ConnectionOut outgoingConnection)
	{
		this.outgoingConnection = outgoingConnection;
		this.toDomain = outgoingConnection.getToDomain();
	}

	/**
	 * send the key
	 * @return true if the key was accepted for at least one domain
	 * @throws SAXException
	 */
	public boolean performHandshake() throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "performHandshake");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, className, "performHandshake", "info.db.started");
		}
		// disable the read timeout while waiting for the result
		this.outgoingConnection.setSoTimeout(0);

		this.dbSendInitStream_1();
		this.dbReadRespStream_2();
		boolean valid = false;
		// Falls back to the single from-domain; if both are null no key is sent and false is
		// returned.
		List fromDomains = this.outgoingConnection.getFromDomains();
		if (fromDomains == null)
		{
			String domain = this.outgoingConnection.getFromDomain();
			if (domain != null)
			{
				fromDomains = new ArrayList();
				fromDomains.add(domain);
			}
		}
		if (fromDomains != null)
		{
			Iterator it = fromDomains.iterator();
			// One failure does not stop the loop. For example, with domains [a, b], a rejected and
			// b accepted, the result is true.
			while (it != null && it.hasNext())
			{
				fromDomain = (String)it.next();
				String key = DialbackSessionUtil.generateKey(this.dbServerId, this.toDomain, this.fromDomain, DialbackSessionUtil.SECRET_KEY);

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, className, "performHandshake",
							"Generated key");
				}
				this.dbSendSecretKey_3(key);
				if (this.receiveResult()) {
					valid = true;
				}
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "performHandshake", Boolean.valueOf(valid));
		}
		return valid;
	}

	/**
	 * Uses the fromDomain set by the current loop pass, so it must be called inside that loop.
	 */
	private void dbSendSecretKey_3(String key)
	throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "dbSendSecretKey_3");
		}
		XMLWriter writer = this.outgoingConnection.getWriter();
		writer.writeStartElement("db:result");
		writer.writeAttribute("to", this.toDomain);
		writer.writeAttribute("from", this.fromDomain);
		writer.writeCharacters(key);
		writer.writeEndElement();
		writer.flush();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "dbSendSecretKey_3");
		}
	}

	/**
	 * Unlike the receiving side, no id attribute is written; the id that keys depend on comes from
	 * the peer.
	 */
	private void dbSendInitStream_1() throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "dbSendInitStream_1");
		}
		XMLWriter writer = this.outgoingConnection.getWriter();
		writer.writeStartElement("stream:stream");
		writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
		writer.writeAttribute("xmlns", "jabber:server");
		writer.writeAttribute("xmlns:db", "jabber:server:dialback");
		writer.writeCharacters("");
		writer.flush();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "dbSendInitStream_1");
		}
	}

	/**
	 * Headers without a non-empty id are passed over and the search goes on. If the input ends
	 * first, dbServerId keeps its earlier value.
	 */
	private void dbReadRespStream_2() throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "dbReadRespStream_2");
		}
		XMLReader reader = this.outgoingConnection.getReader();
		
		while(reader.hasNext())
		{
			StartElement streamStart = StAXHelper.forwardToTag("stream", "stream", reader);
			if (streamStart == null)
				continue;
			String id = StAXHelper.getAttribute(streamStart, "id");
			if (id != null && id.length() > 0)
			{
				this.dbServerId = id;
				break;
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "dbReadRespStream_2", this.dbServerId);
		}
	}

	/**
	 * Reads until a db:result arrives or the input ends. A result counts as valid only with type
	 * "valid", and the rest of that element is consumed up to its end tag so the next read starts
	 * cleanly. Stream errors are logged and reading continues. When the peer closes its stream,
	 * our open element is closed too.
	 */
	protected boolean receiveResult() throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "receiveResult");
		}
		XMLReader reader = this.outgoingConnection.getReader();
		XMLWriter writer = this.outgoingConnection.getWriter();
		
		boolean valid = false;
		while(reader.hasNext() && !valid)
		{
			XMLEvent e = reader.nextEvent();
			if(e.isStartElement())
			{
				StartElement el = (StartElement) e;
				if (logger.isLoggable(Level.FINER)) 
				{
					logger.log(Level.FINER, el.toString());
				}
				if (el.getName().equals(new QName("jabber:server:dialback", "result")))
				{
					Attribute att = el.getAttributeByName(new QName("", "type"));
					valid = (att != null && att.getValue().equals("valid"));
					if (!valid && logger.isLoggable(Level.FINER)) 
					{
						logger.log(Level.FINER, "Invalid Result");
					}
					e = reader.nextEvent();
					while(true) 
					{
						if(e.isEndElement() && 
								((EndElement) e).getName().equals(
										new QName("jabber:server:dialback", "result")))
						{
							break;
						}
						e = reader.nextEvent();
					}
					break;
				}
				else if(el.getName().equals(XMPPError.QNAME))
				{
					XMPPError error = new XMPPError();
					error.readFromStream(el, reader);
					logger.log(Level.SEVERE, error.getErrorDetail());
				}
			}
			else if(e.isEndElement())
			{
				EndElement el = (EndElement) e;
				if (logger.isLoggable(Level.FINER)) 
				{
					logger.log(Level.FINER, el.getName().toString());
				}
				if (el.getName().equals(new QName("http://etherx.jabber.org/streams", "stream")))
					writer.writeEndElement();
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "receiveResult", Boolean.valueOf(valid));
		}
		return valid;
	}

	public String getFromDomain()
	{
		return this.fromDomain;
	}

	public void setFromDomain(String fromDomain)
	{
		this.fromDomain = fromDomain;
	}

	public String getToDomain()
	{
		return this.toDomain;
	}

	public void setToDomain(String toDomain)
	{
		this.toDomain = toDomain;
	}
}
