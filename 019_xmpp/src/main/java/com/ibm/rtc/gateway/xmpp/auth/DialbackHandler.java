package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;
import com.ibm.rtc.gateway.xmpp.util.DNSUtil;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;
import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * One instance serves one incoming connection, because the domains read from one element are kept
 * in fields and reused by later replies.
 */
public class DialbackHandler {

	/**
	 * Dialback element names
	 */
	public static final QName VERIFY = new QName("jabber:server:dialback","verify");
	public static final QName RESULT = new QName("jabber:server:dialback","result");

	private XMLReader readerIn;
	private XMLWriter writerIn;
	/**
	 * Holds the local domain, taken from the "to" attribute of the received element, so outgoing
	 * replies use it as "from".
	 */
	private String fromDomain;
	/**
	 * Holds the remote domain, taken from the received "from" attribute; it is also the host that
	 * connectToAuthoritativeServer resolves.
	 */
	private String toDomain;

	private final ConnectionIn connection;


	/**
	 * The reader and writer are cached here; the three-argument handleVerify can later replace
	 * them.
	 */
	public DialbackHandler(ConnectionIn connection) {
		this.connection = connection;
		readerIn = connection.getReader();
		writerIn = connection.getWriter();
	}

	/**
	 * Sends the initial stream on the incoming connection and handles the first
	 * db:verify or db:result element received from the remote server.
	 * @throws SAXException
	 */
	public void performHandshake() throws SAXException{
		logger.entering("DialbackHandler","performHandshake");

		// The header goes out before any read, so the remote server sees this side's stream before
		// it sends dialback elements.
		dbSendInitStream_5();
		
		//Skip events until the first start element
        XMLEvent event = readerIn.nextEvent();
        // Comments, text and similar events are skipped; an end of document reached inside the
        // loop aborts with SAXException.
        while(!event.isStartElement()) {
        	logger.log(Level.FINER,"Next Event",event);

        	event = readerIn.nextEvent();
        	if (event.isEndDocument()) {
        		throw new SAXException("Stream terminated.");
        	}
        }
        StartElement element = (StartElement) event;
        // A db:verify means the remote server is asking this server to check a key it issued.
        // After replying, the end element closes the stream:stream opened in dbSendInitStream_5.
        if (element.getName().equals(VERIFY)) {
        	handleVerify(element);
        	readerIn.close();
        	writerIn.writeEndElement();
        	writerIn.close();
        } else {
        // Any element other than db:verify lands here, and dbRecv_8_readKey rejects it unless it
        // is db:result.
        readDialbackKeyandVerify(element);
        }
		logger.exiting(className,"performHandshake");
		
	}


	/**
	 * Reads the dialback key from a received db:result element
	 * and performs verification with the authoritative server.
	 * 
	 * @param element the db:result start element
	 * @throws SAXException 
	 */	
	public void readDialbackKeyandVerify(StartElement element) throws SAXException {
		logger.entering(className,"readDialbackKeyandVerify",element);

		// The key is null when "from", "to" or the text is missing; it is still passed on to the
		// authoritative server.
		String key = dbRecv_8_readKey(element);
		
        //1. connect to the authoritative server as client ConnectionOut
		//2. Make a new connection meaning XMPP Client Stream (initiate one)
		//3. send dialback key to the authoritative Server
		//4. verify result and close the connection.
		try {
			// Failures become IllegalArgumentException with a stream-error name: IOException gives
			// remote-connection-failed and SAXException gives host-unknown. The
			// IllegalArgumentException from getResultFromAuthServer passes through unchanged, so
			// dbRecv_9 runs only after a valid answer.
			verifyWithAuthServer(key);

			dbRecv_9_successToOriginator();
		} catch (IOException e) {
			//  Remotehost not found 
			throw new IllegalArgumentException("remote-connection-failed");
		} catch (SAXException e) {
			throw new IllegalArgumentException("host-unknown");
		}
        
        logger.exiting(className,"readDialbackKeyandVerify");
        
	}
	
	public void verifyWithAuthServer(final String key) throws IOException, SAXException {
		logger.entering(className,"verifyWithAuthServer");

		// The steps must run in this order: send the header, read the peer header, send the key,
		// then read the verdict.
		ConnectionOut conn = connectToAuthoritativeServer();
		
		try {
			initiateStreamToAuthServer(conn.getWriter());
			
			readInitStreamFromAuthServer(conn.getReader());
			
			sendVerifyKeyToAuthServer(conn, key);
			
			getResultFromAuthServer(conn.getReader());
			
			/*
			 * this is very important, this is the valid ipaddress of the authritative Server.
			 */
			connection.setAuthServerIP(conn.getRemoteHostIP());
		} finally {
			// The outgoing connection is closed on success and on every exception path.
			conn.disconnect();
		}
		
		logger.exiting(className,"verifyWithAuthServer");
		

	}
	

	
	/**
	 * this method responds to Received Db:verify element.
	 * @param element
	 * @throws SAXException 
	 */
	public void handleVerify(StartElement element) throws SAXException{
		logger.entering("DialbackHandler","handleVerify",element);
		// A null key, meaning a failed validation, produces a type="invalid" reply rather than an
		// exception.
		String validKey = this.dbReceiveVerifyKey_6(element);
		this.writeKeyValidationResponse_7(validKey);
		logger.exiting("DialbackHandler","handleVerify");
	}


	/**
	 * Validates a received db:verify element.
	 * @param event
	 * @return validKey or null if invalid
	 */
	protected String dbReceiveVerifyKey_6(StartElement event) {
		
		logger.entering("DialbackHandler","dbReceiveVerifyKey_6",event);
		
		String validKey = null;
		
		try {
			// A SAXException during validation is logged and treated like a failed check, so the
			// caller still writes an invalid reply.
			if (validateVerifyKey(event))
				validKey = StAXHelper.getAttribute(event, "id");

			logger.exiting("DialbackHandler","dbReceiveVerifyKey_6",validKey);

		} catch (SAXException e) {
			logger.log(Level.SEVERE,e.getLocalizedMessage(),e);
			logger.exiting("DialbackHandler","dbReceiveVerifyKey_6");
		}
		
		return validKey;
	}
	

	//This method validates the verify key with the secret key.
	protected boolean validateVerifyKey(StartElement event) throws SAXException {
	
		toDomain   = StAXHelper.getAttribute(event, "from");
		fromDomain = StAXHelper.getAttribute(event, "to");
		
		String id = StAXHelper.getAttribute(event, "id");
		
		StringBuffer sb = new StringBuffer();
		// Adjacent character events are joined because the key text may arrive in pieces. The
		// first non-character event, normally the closing tag, is consumed and dropped.
		XMLEvent next = readerIn.nextEvent();
		while(next.isCharacters()) {
			sb.append(((Characters)next).getData());
			next = readerIn.nextEvent();
		} 
		
		boolean validated = false;
		
		// If any attribute is missing or the text is empty, the result is false without calling
		// validateKey.
		if(toDomain != null && fromDomain!= null && id != null && sb.length() > 0 ){
			validated = DialbackSessionUtil.validateKey(sb.toString(), id, toDomain, fromDomain, DialbackSessionUtil.SECRET_KEY);
		} 
		return validated;
		
	}	



	/**
	 * Sends the initial stream header on the incoming connection.
	 * @throws SAXException 
	 */
	protected void dbSendInitStream_5() throws SAXException  {
		logger.entering(className,"dbSendInitStream_5");

		// No end element is written here; the empty text completes the start tag so the flush
		// sends the header while stream:stream stays open.
		writerIn.writeStartElement("stream:stream");
		writerIn.writeAttribute("xmlns:stream","http://etherx.jabber.org/streams");
		writerIn.writeAttribute("xmlns","jabber:server");
		writerIn.writeAttribute("xmlns:db","jabber:server:dialback");
		writerIn.writeAttribute("id","321321321");
		writerIn.writeCharacters("");
		writerIn.flush();
		
		logger.exiting(className,"dbSendInitStream_5");

	}
	
	/**
	 * sends a valid db:verify response.
	 * @throws SAXException 
	 */
	public void writeKeyValidationResponse_7(String key) throws SAXException {
		logger.entering(className,"writeKeyValidationResponse_7",key);

		//Basic format
		//<db:verify from="A" to="B" type="valid" id="32132132">;Abb0LAi79INBQestj/99SlxmUl0=</db:verify> 
		writerIn.writeStartElement("db:verify");
		//from and to are flipped when writing.
		writerIn.writeAttribute("from",this.fromDomain);
		writerIn.writeAttribute("to",this.toDomain);

		// The key here is the "id" value echoed back, not the key text. For example, a null key
		// yields from=local, to=remote, type="invalid", and no id.
		if (key != null) {
		//Valid
			writerIn.writeAttribute("id",key);
			writerIn.writeAttribute("type","valid");
			
		} else {
		//invalid
			writerIn.writeAttribute("type", "invalid");
		}
		
		writerIn.writeCharacters(""); // for proper closing
		writerIn.writeEndElement();
		writerIn.flush();

		logger.exiting(className,"writeKeyValidationResponse_7");
	}

	

	protected String dbRecv_8_readKey(StartElement event) throws SAXException {
		logger.entering(className,"dbRecv_8_readKey",event);

		QName resultName = new QName("jabber:server:dialback","result");

		// The name is checked before any reading, so a wrong element consumes no further events.
		if (!event.getName().equals(resultName)) {
			throw new IllegalArgumentException("not-authorized");
		}
		String key = null;

		String to = StAXHelper.getAttribute(event, "from");
		String from = StAXHelper.getAttribute(event, "to");

		// Each attribute overwrites a field only when present, so values set earlier survive a
		// missing attribute.
		if (to != null)
			toDomain = to;

		if (from != null)
			fromDomain = from;
		
		Characters chars = StAXHelper.nextChar(readerIn);
		/* closing tag */
		readerIn.nextEvent();
		
		if (to != null && from != null && chars != null) {
			key = chars.getData();
		}

		logger.exiting(className,"dbRecv_8_readKey");
		return key;
	}

	protected void dbRecv_9_successToOriginator() throws SAXException {
		logger.entering(className,"dbRecv_9_successToOriginator");

		// Tells the originating server its key was accepted; "from" is this server's domain and
		// "to" is the remote domain.
		writerIn.writeStartElement("db:result");
		writerIn.writeAttribute("from",this.fromDomain);
		writerIn.writeAttribute("to",this.toDomain);
		writerIn.writeAttribute("type", "valid");
		writerIn.writeCharacters(""); // for proper closing
		writerIn.writeEndElement();
		writerIn.flush();
		

		logger.exiting(className,"dbRecv_9_successToOriginator");
	}


	//Handles a db:verify start element, reading from and replying on
	//the given reader and writer.
	
	public void handleVerify(StartElement element,XMLReader in,XMLWriter writer) throws SAXException {
		// The replacement is permanent: later calls on this handler read and write through these
		// streams too.
		this.readerIn =in;
		this.writerIn=writer;
		handleVerify(element);
		
	}
	
	protected ConnectionOut connectToAuthoritativeServer() throws IOException,SAXException {
		logger.entering(className,"connectToAuthoritativeServer");

		// Resolves the remote domain from the db:result "from" attribute, not from the network
		// address of the incoming socket.
		DNSUtil.HostInfo hostInfo = DNSUtil.getInstance().resolveDomainHost(this.toDomain);
		ConnectionOut conn  = new ConnectionOut(hostInfo.getHost(), hostInfo.getPort(), 0);
		conn.connect();
		
		logger.exiting(className,"connectToAuthoritativeServer",conn );
		return conn;
	}

	
	protected void initiateStreamToAuthServer(XMLWriter writer) throws SAXException {
		logger.entering(className,"initiateStreamToAuthServer");

		/* dialback stream */

		XMPPStream stream = new XMPPStream();
		// Marks the header as a dialback stream so the authoritative server accepts db:verify on
		// it.
		stream.setDialback(true);
		stream.writeToStream(writer);
		
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className,"initiateStreamToAuthServer",ParserHelper.logElement(stream));
		}
	}
	
	protected XMPPStream readInitStreamFromAuthServer(XMLReader reader) throws SAXException{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className,"readInitStreamFromAuthServer",reader.toString());
		}

		XMPPStream stream = new XMPPStream();
		XMLEvent event = (XMLEvent)reader.nextEvent();
		//Sometimes the startDocument is firing Just skip it.
		if(event.isStartDocument())
			event = (XMLEvent)reader.nextEvent();
		
		if (event.isStartElement()) {
			// readFromStream receives the reader and the stream:stream start element.
			stream.readFromStream((StartElement) event,reader);
		} else {
			throw new SAXException();
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className,"readInitStreamFromAuthServer",ParserHelper.logElement(stream));
		}
		return stream;
	}	

	
	protected void sendVerifyKeyToAuthServer(ConnectionOut conn,String key) throws SAXException {
		logger.entering(className,"sendVerifyKeyToAuthServer");

		XMLWriter writer = conn.getWriter();

		writer.writeStartElement("db:verify");
		//from and to are flipped at the moment connect to the correct server
		writer.writeAttribute("from",this.fromDomain);
		writer.writeAttribute("to",this.toDomain);
		writer.writeAttribute("id","321321321");
		writer.writeCharacters(key);
		writer.writeEndElement();
		writer.flush();
		
		logger.exiting(className,"sendVerifyKeyToAuthServer");
	}	
	
	
	protected void getResultFromAuthServer(XMLReader reader) throws SAXException{
		logger.entering(className,"getResultFromAuthServer");

		int result = 0;
		XMLEvent event ;
		// Events are read until a db:verify end tag or end of input. Only a db:verify start with
		// type="valid" sets result to 1, and error elements are passed over. For example, a
		// db:verify with type="invalid" reaches its end tag with result 0 and throws host-unknown.
		while(reader.hasNext()) {
			event =  reader.nextEvent();
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER,event.toString());
			}

			if (event.isStartElement()) {
				StartElement element = (StartElement) event;
				if (element.getName().equals(VERIFY)) {
					if (element.getAttributeByName(new QName("","type")).getValue().equals("valid"))
						result =1;
				} else if (element.getName().getLocalPart().equals("error")) {

				}
			} else if (event.isEndElement()) {
				EndElement endElement = (EndElement)event;
				if (endElement.getName().equals(VERIFY)) {
					break;
				}
			}
		}
		if (result == 0) {
			throw new IllegalArgumentException("host-unknown");
		}
		
		logger.exiting(className,"getResultFromAuthServer");
	}
	public String getFromDomain() {
		return this.fromDomain;
	}
	public String getToDomain() {
		return this.toDomain;
	}


	/**
	 * Presetting the domains matters when the writing methods are called without a prior
	 * validateVerifyKey or dbRecv_8_readKey.
	 */
	public void setFromDomain(String fromDomain) {
		this.fromDomain = fromDomain;
	}


	public void setToDomain(String toDomain) {
		this.toDomain = toDomain;
	}
	
	private static final String className = "com.ibm.rtc.gateway.xmpp.state.DialbackHandler";
	/**
	 * The logger is looked up by className, which is also passed as the source class to most
	 * entering and exiting calls.
	 */
	private static final Logger logger = Logger.getLogger(className);
}
