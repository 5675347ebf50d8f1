package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;
import com.ibm.rtc.gateway.xmpp.util.DNSUtil;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;
import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Attribute;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class DialbackHandlerIn
{
	/**
	 * Start as the incoming connection's reader and writer; the three-argument handleVerify
	 * replaces them for every later call.
	 */
	private XMLReader readerIn;
	private XMLWriter writerIn;

	private String fromDomain;
	private String toDomain;

	private final ConnectionIn incomingConnection;

	private static final String className = DialbackHandlerIn.class.getName();
	private final static Logger logger = Logger.getLogger(className, "com.ibm.rtc.gateway.xmpp.auth.auth");


	/**
	 * Parsed element names are matched against these, so the namespace must match while the prefix
	 * the peer used does not matter.
	 */
	public final static QName VERIFY = new QName("jabber:server:dialback", "verify");
	public final static QName RESULT = new QName("jabber:server:dialback", "result");

	public DialbackHandlerIn(ConnectionIn incomingConnection)
	{
		this.incomingConnection = incomingConnection;

		readerIn = incomingConnection.getReader();
		writerIn = incomingConnection.getWriter();
	}

	/**
	 * perform the receiving side of the dialback handshake
	 * @throws SAXException
	 */
	public void performHandshake() throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "performHandshake");
		}
		/* Sends the response stream header */
		dbSendInitStream_5();

		// Skips events up to the first start element; reaching the end of the document while
		// skipping ends the handshake with a SAXException.
		XMLEvent e = readerIn.nextEvent();
		while(!e.isStartElement()) {
			logger.log(Level.FINER, "Next Event", e);
			e = readerIn.nextEvent();
			if(e.isEndDocument())
				throw new SAXException("Stream terminated.");
		}

		StartElement el = (StartElement) e;
		if(el.getName().equals(VERIFY)) {
			handleVerify(el);
			// writeKeyValidationResponse_7 has already closed its db:verify, so this end element
			// pairs with the stream:stream opened by dbSendInitStream_5.
			writerIn.writeEndElement();
			writerIn.close();
			readerIn.close();
		} else {
			readDialbackKeyandVerify(el);
		}
		// Copied back swapped, so the connection's to-domain is the local domain and its
		// from-domain is the peer's.
		incomingConnection.setToDomain(fromDomain);
		incomingConnection.setFromDomain(toDomain);
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "performHandshake");
		}
	}
	
	/**
	 * A first element other than db:result becomes "not-authorized", an I/O failure reaching the
	 * authoritative server becomes "remote-connection-failed", and a SAXException during
	 * verification becomes "host-unknown". A rejection raised by getResultFromAuthServer is
	 * already an IllegalArgumentException and passes through unchanged.
	 */
	public void readDialbackKeyandVerify(StartElement el) throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "readDialbackKeyandVerify", el);
		}
		String key = dbRecv_8_readKey(el);
		try 
		{
			verifyWithAuthServer(key);
			// Written only after verifyWithAuthServer returns without throwing.
			dbRecv_9_successToOriginator();
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("remote-connection-failed");
		}
		catch (SAXException e)
		{
			throw new IllegalArgumentException("host-unknown");
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "readDialbackKeyandVerify");
		}
	}

	/**
	 * send verify request to authoritative server
	 * @throws IOException
	 * @throws SAXException
	 */
	public void verifyWithAuthServer(String key) throws IOException, SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "verifyWithAuthServer");
		}
		ConnectionOut ou =  connectToAuthoritativeServer();
		try
		{
			initiateStreamToAuthServer(ou.getWriter());
			readInitStreamFromAuthServer(ou.getReader());
			sendVerifyKeyToAuthServer(ou, key);
			getResultFromAuthServer(ou.getReader());

			incomingConnection.setAuthServerIP(ou.getRemoteHostIP());
		}
		finally
		{
			ou.disconnect();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "verifyWithAuthServer");
		}
	}

	/**
	 * A null key from dbReceiveVerifyKey_6 makes the reply type "invalid".
	 */
	public void handleVerify(StartElement startEl) throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "handleVerify", startEl);
		}
		String key = dbReceiveVerifyKey_6(startEl);
		writeKeyValidationResponse_7(key);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "handleVerify");
		}
	}

	/**
	 * The reader and writer passed here stay in the fields after the call, not only for this
	 * request.
	 */
	public void handleVerify(StartElement startEl, XMLReader reader, XMLWriter writer) throws SAXException
	{
		this.readerIn=reader;
		this.writerIn=writer;

		handleVerify(startEl);
	}
	/**
	 * Returns the request's id only when the key checks out. A SAXException during validation is
	 * logged and yields null, so the reply still goes out, marked invalid.
	 */
	protected String dbReceiveVerifyKey_6(StartElement startEl)
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "dbReceiveVerifyKey_6", startEl);
		}
		String key = null;
		try
		{
			// validate the verification request
			if (validateVerifyKey(startEl)) 
			{
				key = StAXHelper.getAttribute(startEl, "id");
			}
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(className, "dbReceiveVerifyKey_6", key);
			}
		}
		catch (SAXException e)
		{
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(className, "dbReceiveVerifyKey_6");
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "dbReceiveVerifyKey_6", key);
		}
		return key;
	}

	protected boolean validateVerifyKey(StartElement el)
	throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "validateVerifyKey");
		}
		toDomain = StAXHelper.getAttribute(el, "from");
		fromDomain = StAXHelper.getAttribute(el, "to");
		String id = StAXHelper.getAttribute(el, "id");

		StringBuffer sb = new StringBuffer();
		XMLEvent e = readerIn.nextEvent();
		while(e.isCharacters())
		{
			sb.append(((Characters)e).getData());
			e = readerIn.nextEvent();
		}
		boolean isValid = false;
		if (toDomain != null && fromDomain != null && id != null && sb.length() > 0)
		{
			isValid = DialbackSessionUtil.validateKey(sb.toString(), id, toDomain, fromDomain, DialbackSessionUtil.SECRET_KEY);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "validateVerifyKey", Boolean.valueOf(isValid));
		}
		return isValid;
	}

	/**
	 * The empty text makes the writer finish the start tag, so the flushed header goes out
	 * complete while stream:stream stays open.
	 */
	protected void dbSendInitStream_5() throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "dbSendInitStream_5");
		}
		writerIn.writeStartElement("stream:stream");
		writerIn.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
		writerIn.writeAttribute("xmlns", "jabber:server");
		writerIn.writeAttribute("xmlns:db", "jabber:server:dialback");
		// sendVerifyKeyToAuthServer sends this same fixed value as its verify id.
		writerIn.writeAttribute("id", "321321321");
		writerIn.writeCharacters("");
		writerIn.flush();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "dbSendInitStream_5");
		}
	}


	/**
	 * Uses the domains set by validateVerifyKey; the id attribute is written only for a valid key.
	 */
	public void writeKeyValidationResponse_7(String key)
	throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "writeKeyValidationResponse_7", key);
		}
		writerIn.writeStartElement("db:verify");
		writerIn.writeAttribute("from", fromDomain);
		writerIn.writeAttribute("to", toDomain);
		if (key != null)
		{
			writerIn.writeAttribute("id", key);
			writerIn.writeAttribute("type", "valid");
		}
		else 
		{
			writerIn.writeAttribute("type", "invalid");
		}
		writerIn.writeCharacters("");
		writerIn.writeEndElement();
		writerIn.flush();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "writeKeyValidationResponse_7");
		}
	}

	/**   
	 * db:recv:8 - final stanza sent from Originating Server to 
	 * Receiving Server containing the dialback key for 
	 * Receiving Server to authoritative server to verify
	 * 
	 * @param e the db:result start element
	 * @return the dialback key, or null if it could not be read
	 */
	protected String dbRecv_8_readKey(StartElement e)
	throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "dbRecv_8_readKey", e);
		}
		if (!e.getName().equals(
				new QName("jabber:server:dialback", "result")))
		{
			throw new IllegalArgumentException("not-authorized");
		}
		String encryptedKey=null;

		String fromDomain = StAXHelper.getAttribute(e, "from");
		String toDomain = StAXHelper.getAttribute(e, "to");

		if (fromDomain != null)
			this.toDomain = fromDomain;
		if (toDomain != null)
			this.fromDomain = toDomain;

		Characters c = StAXHelper.nextChar(readerIn);
		readerIn.nextEvent(); //move to stanza terminator
		if(fromDomain != null && toDomain != null && c != null)	// toDomain should be local domain
			encryptedKey = c.getData();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "dbRecv_8_readKey");
		}

		return encryptedKey;
	}

	/**
	 * db:recv:9 - sent to Originating Server after validating 
	 * the dialback key
	 */
	protected void dbRecv_9_successToOriginator()
	throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "dbRecv_9_successToOriginator");
		}
		writerIn.writeStartElement("db:result");
		writerIn.writeAttribute("from", fromDomain);
		writerIn.writeAttribute("to", toDomain);
		writerIn.writeAttribute("type", "valid");
		writerIn.writeCharacters("");
		writerIn.writeEndElement();
		writerIn.flush();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "dbRecv_9_successToOriginator");
		}
	}

	/**
	 * connect to authoritative server
	 * @return ConnectionOut connection established
	 * @throws IOException
	 * @throws SAXException
	 */
	protected ConnectionOut connectToAuthoritativeServer()
	throws IOException, SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "connectToAuthoritativeServer");
		}
		DNSUtil dnsUtil = DNSUtil.getInstance();

		DNSUtil.HostInfo host = dnsUtil.resolveDomainHost(toDomain);
		ConnectionOut conn = new ConnectionOut(host.getHost(), host.getPort(), 0);
		conn.connect();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "connectToAuthoritativeServer", conn);
		}
		return conn;
	}

	/**
	 * initiate stream to authoritative server
	 * @param writer
	 * @throws SAXException
	 */
	protected void initiateStreamToAuthServer(XMLWriter writer)
	throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "initiateStreamToAuthServer");
		}
		XMPPStream stream = new XMPPStream(); 
		stream.setDialback(true);
		stream.writeToStream(writer);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "initiateStreamToAuthServer", ParserHelper.logElement(stream));
		}
	}

	/**
	 * read the initial stream from authoritative server
	 * @param reader
	 * @throws SAXException
	 */
	protected XMPPStream readInitStreamFromAuthServer(XMLReader reader)
	throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "readInitStreamFromAuthServer", reader.toString());
		}
		XMPPStream stream = new XMPPStream();
		XMLEvent e = reader.nextEvent();
		if (e.isStartDocument())
			e = reader.nextEvent();
		if (e.isStartElement())
			stream.readFromStream((StartElement)e, reader);
		else
			throw new SAXException();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "readInitStreamFromAuthServer", ParserHelper.logElement(stream));
		}
		return stream;
	}

	/**
	 * send key to authoritative server for additional verification
	 *  
	 * @param connect
	 * @param key
	 * @throws SAXException
	 */
	protected void sendVerifyKeyToAuthServer(ConnectionOut connect, String key) 
	throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "sendVerifyKeyToAuthServer");
		}
		XMLWriter writer = connect.getWriter();
		writer.writeStartElement("db:verify");
		writer.writeAttribute("from", fromDomain);
		writer.writeAttribute("to", toDomain);
		writer.writeAttribute("id", "321321321");
		writer.writeCharacters(key);
		writer.writeEndElement();
		writer.flush();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "sendVerifyKeyToAuthServer");
		}
	}

	/**
	 * get the result of the dialback handshake
	 * @param reader
	 * @throws SAXException
	 */
	protected void getResultFromAuthServer(XMLReader reader)
	throws SAXException
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "getResultFromAuthServer");
		}
		boolean valid = false;
		while(reader.hasNext())
		{
			XMLEvent e = reader.nextEvent();
			if (logger.isLoggable(Level.FINER)) 
			{
				logger.log(Level.FINER, e.toString());
			}
			if(e.isStartElement())
			{
				StartElement startEl = (StartElement) e;

				if (startEl.getName().equals(VERIFY)) 
				{
					Attribute att = startEl.getAttributeByName(new QName("", "type"));
					String validity = att.getValue();
					if (validity.equals("valid"))
						valid = true;
				}
				else if (startEl.getName().getLocalPart().equals("error"))
				{
				}
			}
			else if(e.isEndElement())
			{
				EndElement endEl = (EndElement) e;
				//this will be the closing verify tag
				if(endEl.getName().equals(VERIFY))
				{
					break;
				}
			}
		}
		if (!valid)
			throw new IllegalArgumentException("host-unknown");
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "getResultFromAuthServer");
		}
	}

	public String getFromDomain()
	{
		return fromDomain;
	}

	public void setFromDomain(String fromDomain)
	{
		this.fromDomain = fromDomain;
	}

	public String getToDomain()
	{
		return toDomain;
	}

	public void setToDomain(String toDomain)
	{
		this.toDomain = toDomain;
	}
}
