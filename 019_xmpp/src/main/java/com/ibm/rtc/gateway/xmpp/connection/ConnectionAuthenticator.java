package com.ibm.rtc.gateway.xmpp.connection;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.xmpp.auth.DialbackHandlerIn;
import com.ibm.rtc.gateway.xmpp.auth.DialbackHandlerOut;
import com.ibm.rtc.gateway.xmpp.auth.SASLHandlerIn;
import com.ibm.rtc.gateway.xmpp.auth.SASLHandlerOut;
import com.ibm.rtc.gateway.xmpp.auth.TLSHandlerIn;
import com.ibm.rtc.gateway.xmpp.auth.TLSHandlerOut;
import com.ibm.rtc.gateway.xmpp.community.CommunityService;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Attribute;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static helpers that pick and run the handshake for server-to-server connections. Every path
 * returns false on failure and disconnects when an exception is thrown.
 */
public class ConnectionAuthenticator {

	private static final String className = ConnectionAuthenticator.class
			.getName();
	private static final Logger logger = Logger.getLogger(className,
			"com.ibm.rtc.gateway.xmpp.connection.connection");

	private final static QName VERSION = new QName("", "version");
	private final static QName TO = new QName("", "to");
	private final static QName FROM = new QName("", "from");

	/**
	 * Transport codes: TCP (0) means Dialback, TLS (1) means TLS followed by SASL.
	 */
	private static final int TCP = ConnectionHandler.TCP;
	private static final int TLS = ConnectionHandler.TLS;
	private static final String VERSION_ONE = "1.0";

	/**
	 * Authenticates the outgoing connection using the correct protocol
	 * specified by the connection
	 * 
	 * @param connection
	 *            the outgoing connection to authenticate
	 * @return true if the outgoing connection has been authenticated, false
	 *         otherwise
	 */
	public static boolean authenticateConnectionOut(ConnectionOut connection) {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(className, "authenticateConnectionOut", connection);
		}
		boolean authenticated = false;

		try {
			// A null connection returns false without any handshake.
			if (connection != null) {
				// SASL runs only after TLS succeeds, and its result is the final answer.
				if (connection.getProtocol() == TLS) {
					// Use TLS
					TLSHandlerOut tlsHandlerOut = new TLSHandlerOut(connection);
					authenticated = tlsHandlerOut.performHandshake();
					if (authenticated) {
						SASLHandlerOut saslHandlerOut = new SASLHandlerOut(
								connection);
						authenticated = saslHandlerOut.performHandshake();
					}
				} else {
					// Use Dialback
					DialbackHandlerOut dalbackHandlerOut = new DialbackHandlerOut(connection);
					authenticated = dalbackHandlerOut.performHandshake();
				}
			}
		} catch (Exception e) {
			// The peer is sent an error stanza before the connection is closed; false is returned.
			logger.logp(Level.SEVERE, className, "authenticateConnectionOut", "error.authenticate.connection.out", e);
			writeErrorStanza(connection.getWriter(), e);
			connection.disconnect();
		}

		if (logger.isLoggable(Level.FINER)){
			logger.exiting(className, "authenticateConnectionOut", authenticated);
		}
		
		return authenticated;
	}

	/**
	 * Authenticates the incoming connection. The stream must declare the
	 * "jabber:server:dialback" namespace or version 1.0. If the incoming
	 * connection domain is a Google Talk domain, it is authenticated using the
	 * Dialback protocol. Otherwise the community registered for the domain
	 * decides the protocol: TLS followed by SASL, or Dialback.
	 * 
	 * @param connection
	 *            the incoming connection to be authenticated
	 * @return true if the incoming connection has been authenticated and false
	 *         otherwise
	 */
	public static boolean authenticateConnectionIn(ConnectionIn connection) {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(className, "authenticateConnectionIn", connection);
		}

		boolean authenticated = false;

		int errors = 0x0000;

		String xmppVersion = null;
		String fromDomain = null;
		String toDomain = null;

		boolean isGoogleDomain = false;
		XMLReader reader = connection.getReader();

		try {
			// Reads the opening stream element, skipping a leading start-document event. If no
			// start element follows, false is returned without disconnecting.
			XMLEvent event = reader.nextEvent();

			if (event.isStartDocument()) {
				event = reader.nextEvent();
			}

			if (event.isStartElement()) {
				StartElement element = (StartElement) event;
				// Gets the XMPP version of the stream
				Attribute attribute = element.getAttributeByName(VERSION);
				if (attribute != null) {
					xmppVersion = attribute.getValue();
				}

				attribute = element.getAttributeByName(FROM);
				if (attribute != null) {
					fromDomain = attribute.getValue();
				}

				// A missing or empty from attribute falls back to the host name of the remote
				// socket address. A missing to attribute likewise falls back to the local address.
				if (fromDomain == null || fromDomain.length() == 0) {
					fromDomain = connection.getSocket().getInetAddress()
							.getHostName();
				}
				connection.setFromDomain(fromDomain);

				attribute = element.getAttributeByName(TO);
				if (attribute != null) {
					toDomain = attribute.getValue();
				}

				if (toDomain == null || toDomain.length() == 0) {
					toDomain = connection.getSocket().getLocalAddress()
							.getHostName();
				}
				connection.setToDomain(toDomain);

				// Any other stream is rejected, and the invalid-namespace message goes into the
				// error stanza.
				if (reader.hasNamespaceDeclaration("jabber:server:dialback")
						|| VERSION_ONE.equals(xmppVersion)) {
					// Domains matching isGoogleDomain always use Dialback, whatever any community
					// configures. Authentication counts as done once performHandshake returns
					// without throwing.
					isGoogleDomain = isGoogleDomain(fromDomain);
					if (isGoogleDomain) {
						DialbackHandlerIn dialbackHandlerIn = new DialbackHandlerIn(
								connection);
						dialbackHandlerIn.performHandshake();
						authenticated = true;
					} else {
						Community c = CommunityService.INSTANCE
								.getByDomain(fromDomain);
						// An unknown domain, or a transport other than TCP or TLS, leaves
						// authenticated false. No error stanza is sent and the connection is not
						// closed here.
						if (c != null) {
							int protocol = c.getConnection().getTransport();
							if (protocol == TLS) {
								// Use TLS
								TLSHandlerIn tlsHandlerIn = new TLSHandlerIn(
										connection);
								authenticated = tlsHandlerIn.performHandshake();
								if (authenticated) {
									SASLHandlerIn saslHandlerIn = new SASLHandlerIn(
											connection);
									authenticated = saslHandlerIn
											.performHandshake();
								}
							} else if (protocol == TCP) {
								// Use Dialback
								DialbackHandlerIn dialbackHandlerIn = new DialbackHandlerIn(
										connection);
								dialbackHandlerIn.performHandshake();
								authenticated = true;
							}
						}
					}

				} else {
					throw new IllegalArgumentException("invalid-namespace");
				}
			}
		} catch (SAXParseException e) {
			// For Google domains a parse error is neither logged nor answered; the connection is
			// only closed.
			if (!isGoogleDomain) {
				logger.logp(Level.SEVERE, className, "authenticateConnectionIn", "error.authenticate.connection.in", e);
				writeErrorStanza(connection.getWriter(), e);
			}
			connection.disconnect();
		} catch (Exception e) {
			logger.logp(Level.SEVERE, className, "authenticateConnectionIn", e.getLocalizedMessage());
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, className, e);
			}
			writeErrorStanza(connection.getWriter(), e);
			connection.disconnect();
		}
		
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(className, "authenticateConnectionIn", authenticated);
		}
		
		return authenticated;
	}

	/**
	 * Checks if the domain belongs to Google Talk or not
	 * 
	 * @param domain
	 *            the domain to check
	 * @return true if the domain belongs to Google Talk and false otherwise
	 */
	private static boolean isGoogleDomain(String domain) {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(className, "isGoogleDomain", domain);
		}
		boolean isGoogleDomain = false;
		if (domain != null) {
			// Case-insensitive suffix test with no dot boundary. "talk.google.com" and
			// "GOOGLE.COM" match, and so does "xgoogle.com".
			isGoogleDomain = domain.toLowerCase().endsWith("google.com");
		}

		if (logger.isLoggable(Level.FINER)){
			logger.exiting(className, "isGoogleDomain", isGoogleDomain);
		}
		
		return isGoogleDomain;
	}

	/**
	 * Writes an error stanza in the writer following the
	 * <code>XMPPError</code> grammar
	 * 
	 * @param writer
	 *            the writer where to write the error
	 * @param e
	 *            exception to write
	 * @see XMPPError
	 */
	private static void writeErrorStanza(XMLWriter writer, Exception e) {
		if (logger.isLoggable(Level.FINER)){
			logger.entering(className, "writeErrorStanza");
		}
		// Writes the error, ends the document and closes the writer. A failure while writing is
		// only logged, so callers still disconnect afterwards.
		XMPPError xmppError = new XMPPError(e);
		try {
			xmppError.writeToStream(writer);
			writer.writeEndDocument();
			writer.flush();
			writer.close();
		} catch (SAXException e1) {
			logger.logp(Level.SEVERE, className, "writeErrorStanza", e1.getLocalizedMessage());
		}
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(className, "writeErrorStanza");
		}		
	}
}
