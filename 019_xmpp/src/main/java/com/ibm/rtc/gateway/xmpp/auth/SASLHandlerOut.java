/*
 * Runs the client side of SASL authentication on an outgoing server-to-server XMPP connection,
 * reading the peer's XML events from the connection's XMLReader and writing replies through its
 * XMLWriter. performHandshake first reads the peer's stream header and features, then either sends
 * an EXTERNAL auth carrying the local domain, or drives a javax.security.sasl SaslClient through
 * challenge and response. In the second case this object is also the CallbackHandler that supplies
 * the user and password from TLSHandler properties. After a success the stream restarts: a new
 * opening header is sent and the peer's new header and features are read. The receive helpers each
 * consume a whole element, so the reader sits at the next element when they return.
 */
package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.ws.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Implements CallbackHandler so that it can pass itself to Sasl.createSaslClient as the source of
 * the credentials.
 */
public class SASLHandlerOut extends SASLHandler implements CallbackHandler {

	private static String className = "com.ibm.rtc.gateway.xmpp.auth.SASLHandlerOut";

	/**
	 * The logger is bound to a resource bundle, so the message keys given to logp (such as
	 * "error.stream.features") are looked up there as localized text.
	 */
	private static Logger logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(SASLHandlerOut.class));

	private ConnectionOut outgoingConnection;
	/**
	 * The local domain serves as the EXTERNAL authorization id, as the SaslClient authorizationId
	 * and as the "from" attribute of every opening stream this class writes.
	 */
	private String fromDomain;
	private String toDomain;

	/**
	 * Both domains are read from the connection once, here, and stay fixed for the life of the
	 * handler.
	 */
	public SASLHandlerOut(ConnectionOut outgoingConnection) {
		this.outgoingConnection = outgoingConnection;
		this.fromDomain = outgoingConnection.getFromDomain();
		this.toDomain = outgoingConnection.getToDomain();
	}

	/**
	 * @see javax.security.auth.callback.CallbackHandler#handle(Callback[])
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "handle");
		}

		// NameCallback gets the SASL_DIGEST_USER property and PasswordCallback gets
		// SASL_DIGEST_PASSWORD as a char array, or null when that property is unset. Any other
		// callback type is only logged at FINE and left unfilled rather than rejected with
		// UnsupportedCallbackException.
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				((NameCallback) callbacks[i]).setName(TLSHandler.getProperties().getProperty("SASL_DIGEST_USER"));
			} else if (callbacks[i] instanceof PasswordCallback) {
				String password = TLSHandler.getProperties().getProperty("SASL_DIGEST_PASSWORD");
				((PasswordCallback) callbacks[i]).setPassword(password == null ? null : password.toCharArray());
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Callback " + callbacks[i].getClass().getName());
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "handle");
		}
	}

	public boolean performHandshake() throws SAXException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "performHandshake");
		}

		// Set to true only on the EXTERNAL success path and on the path where the peer advertises
		// no mechanisms.
		boolean done = false;

		try {
			// Null here means the peer sent a stream error, the features had no mechanisms
			// element, or the first event was not a start element.
			List<String> mechanisms = this.receiveOpeningStream();

			// A null or empty mechanism list is taken to mean the server does not offer SASL, and
			// the handshake counts as done.
			if (mechanisms != null && !mechanisms.isEmpty()) {
				// With default and preferred both set to "EXTERNAL", this returns "EXTERNAL"
				// whether or not the peer listed it.
				String mechanismName = this.getSASLMechanism(mechanisms, this.getDefaultMechanism(), this.getPreferredMechanism());

				if (mechanismName.equals("EXTERNAL")) {
					// The authorization id is the Base64 of the local domain's bytes in the
					// platform default charset.
					String encodedAuthzid = Base64.encode(fromDomain.getBytes());
					sendAuth("EXTERNAL", encodedAuthzid);
					Reply reply = receiveReply();
					if (reply.getType() == Reply.SUCCESS) {
						// The stream restarts after SASL success, so the reader and writer are set
						// up again before the new header goes out. The peer's fresh header and
						// features are then read in that order.
						this.outgoingConnection.initReaderWriter();
						sendOpeningStream();
						receiveOpeningStream();
						done = true;
					}
				} else {
					String[] mechs = this.selectMechanisms(mechanisms);
					SaslClient sc = null;
					// The client is built with the local domain as authorizationId, "xmpp" as
					// protocol, the connection host as server name, no properties, and this object
					// as callback handler. Sasl returns null if no installed factory supports the
					// mechanism.
					sc = Sasl.createSaslClient(mechs, fromDomain, "xmpp", outgoingConnection.getHostName(), null, this);

					if (sc != null) {
						boolean success = false;
						// The auth element carries no initial response, so it is written empty.
						sendAuth(mechs[0], null);

						// Complete SASL handshake.
						while (!sc.isComplete()) {
							Reply reply = receiveReply();
							int type = reply.getType();

							// The numbers follow receiveReply: 3 is success, 2 is failure and 1 is
							// a challenge. Success and failure leave the loop, and each challenge
							// gets one response element.
							if (type == 3) {
								success = true;
								break;
							} else if (type == 2) {
								break;
							}

							if (type == 1) {
								String challenge = reply.getChallenge();
								String response = this.generateResponse(challenge);
								sendResponse(response);
							}
						}

						if (success == true) {

							// The client re-initiates the stream, requesting stream features.

							sendOpeningStream();

							receiveOpeningStream();
						}
					}
				}
			} else {

				// The server does not support SASL.

				done = true;
			}
		} catch (SaslException e) {
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "performHandshake", Boolean.valueOf(done));
		}

		return done;
	}

	private String generateResponse(String challenge) {
		return null;
	}

	/**
	 * Builds the string used in FINER exit logs, with items joined by commas and no spaces:
	 * ["DIGEST-MD5","EXTERNAL"] gives "[DIGEST-MD5,EXTERNAL]", and null or empty gives "[]".
	 */
	private String getDisplayString(List<String> mechanisms) {

		Object[] objs = null;

		if (mechanisms != null) {
			objs = mechanisms.toArray();
		}

		int count = (objs != null) ? objs.length : 0;

		StringBuffer sb = new StringBuffer();

		sb.append("[");

		for (int i = 0; i < count; ++i) {
			sb.append(objs[i]);

			if (i < (count - 1)) {
				sb.append(",");
			}
		}

		sb.append("]");

		return sb.toString();
	}

	private String getDefaultMechanism() {
		return "EXTERNAL";
	}

	private String getPreferredMechanism() {
		return "EXTERNAL";
	}

	/**
	 * Returns the preferred name if the offered list contains it, otherwise the default. For
	 * example, offered [DIGEST-MD5] with preferred "X" and default "Y" gives "Y", and a null list
	 * also gives the default.
	 */
	private String getSASLMechanism(List<String> mechanisms, String defaultMechanismName, String preferredMechanismName) {

		String mechanismName = defaultMechanismName;

		if (mechanisms != null) {
			if (mechanisms.contains(preferredMechanismName)) {
				mechanismName = preferredMechanismName;
			}
		}

		return mechanismName;
	}

	/**
	 * The offered list is not consulted; the result is always the one-element array
	 * {"DIGEST-MD5"}, whose first entry names the mechanism in the auth element.
	 */
	private String[] selectMechanisms(List<String> mechanisms) {
		String[] selectedMechshs = new String[1];
		selectedMechshs[0] = "DIGEST-MD5";
		return selectedMechshs;
	}

	/**
	 * Consumes events up to and including the stream error's own end tag, so the reader is left
	 * just past it. It returns at once if the given element is not a stream error.
	 */
	private void receiveStreamError(XMLReader reader, StartElement seStreamError) throws SAXException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "receiveStreamError");
		}

		if (!seStreamError.getName().equals(SASLHandler.STREAM_ERROR)) {
			return;
		}

		boolean terminated = false;

		do {
			XMLEvent xmlEvent = reader.nextEvent();

			if (xmlEvent.isStartElement()) {
				QName startElementName = ((StartElement) xmlEvent).getName();

				// Only a "text" child in the streams namespace has its run of consecutive
				// character events gathered. Split character events, as in "ab" then "c", join
				// into "abc".
				if (startElementName.getNamespaceURI().equals("urn:ietf:params:xml:ns:xmpp-streams")) {
					if (startElementName.getLocalPart().equals("text")) {
						xmlEvent = reader.nextEvent();
						StringBuffer buffer = new StringBuffer();

						while (xmlEvent.isCharacters()) {
							buffer.append(((Characters) xmlEvent).getData());
							xmlEvent = reader.nextEvent();
						}

						buffer.toString();
					}
				}
			} else if (xmlEvent.isEndElement()) {
				QName endElementName = ((EndElement) xmlEvent).getName();

				if (endElementName.equals(SASLHandler.STREAM_ERROR)) {
					terminated = true;
				}
			}
		} while (!terminated);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "receiveStreamError");
		}

		return;
	}

	/**
	 * In a successful response, the server responds with a stream header and stream features. In a failure response, the
	 * server responds with a stream error.
	 * @return A List<String> object containing stream features; null for stream error.
	 * @throws SAXException
	 */
	private List<String> receiveOpeningStream() throws SAXException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "receiveOpeningStream");
		}

		List<String> featureNames = null;

		XMLReader reader = outgoingConnection.getReader();

		XMLEvent xmlEvent = reader.nextEvent();

		if (xmlEvent.isStartDocument()) {
			xmlEvent = reader.nextEvent();
		}

		if (xmlEvent.isStartElement()) {
			StartElement seStream = (StartElement) xmlEvent;
			QName seStreamName = seStream.getName();

			if (STREAM.equals(seStreamName)) {
				featureNames = receiveFeatures();
			} else if (STREAM_ERROR.equals(seStreamName)) {
				receiveStreamError(reader, seStream);
			} else {
				throw new IllegalStateException();
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			String sb = getDisplayString(featureNames);
			logger.exiting(className, "receiveOpeningStream", sb);
		}

		return featureNames;
	}

	/**
	 * The first event must be the features start tag, or an IllegalStateException follows. If it
	 * is not a start element at all, null is returned without reading further.
	 */
	private List<String> receiveFeatures() throws SAXException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "receiveFeatures");
		}

		List<String> mechanisms = null;
		
		XMLReader reader = outgoingConnection.getReader();
	
		XMLEvent xmlEvent = reader.nextEvent();

		if (xmlEvent.isStartElement()) {
			QName qName = ((StartElement) xmlEvent).getName();

			if (!STREAM_FEATURES.equals(qName)) {
				logger.logp(Level.FINE, className, "receiveFeatures", "error.stream.features");
				throw new IllegalStateException();
			}

			xmlEvent = reader.nextEvent();

			// the mechanisms among other features, in any order
			while (xmlEvent.isStartElement() || xmlEvent.isEndElement() && !STREAM_FEATURES.equals(((EndElement) xmlEvent).getName())) {
				if (xmlEvent.isStartElement() && MECHANISMS.equals(((StartElement) xmlEvent).getName())) {
					mechanisms = receiveMechanisms();
				}
				xmlEvent = reader.nextEvent();
			}
			
			if (xmlEvent.isEndElement()) {
				qName = ((EndElement) xmlEvent).getName();
				if (!STREAM_FEATURES.equals(qName)) {
					logger.logp(Level.FINER, className, "receiveFeatures", "error.features.element");
					throw new IllegalStateException();
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			String sb = getDisplayString(mechanisms);
			logger.exiting(className, "receiveFeatures", sb);
		}
		
		return mechanisms;
	}

	private List<String> receiveMechanisms() throws SAXException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "receiveMechanisms");
		}

		// Starts empty, so a mechanisms element with no mechanism children yields an empty list
		// rather than null.
		List<String> mechanisms = new ArrayList<String>();
		
		XMLReader reader = outgoingConnection.getReader();
		
		boolean terminated = false;

		// Stops at the mechanisms end tag or when the reader has no more events. A start element
		// other than mechanism, an unexpected end tag, or a non-element event such as whitespace
		// text all throw IllegalStateException.
		while (!terminated && reader.hasNext()) {
			XMLEvent xmlEvent = reader.nextEvent();

			if (xmlEvent.isStartElement()) {
				QName qName = ((StartElement) xmlEvent).getName();

				if (MECHANISM.equals(qName)) {
					xmlEvent = reader.nextEvent();

					// An empty mechanism element adds nothing, but its end tag is still checked
					// against MECHANISM.
					if (xmlEvent.isCharacters()) {
						mechanisms.add(((Characters) xmlEvent).getData());
						xmlEvent = reader.nextEvent();
					}

					if (xmlEvent.isEndElement()) {
						qName = ((EndElement) xmlEvent).getName();

						if (!MECHANISM.equals(qName)) {
							logger.logp(Level.FINER, className, "receiveMechanisms", "error.mechanism.element");
							throw new IllegalStateException();
						}
					}
				} else {
					logger.logp(Level.FINE, className, "receiveMechanisms", "error.stream.features.mechanisms.mechanism");
					throw new IllegalStateException();
				}
			} else if (xmlEvent.isEndElement()) {
				QName qName = ((EndElement) xmlEvent).getName();

				if (MECHANISMS.equals(qName)) {
					terminated = true;
				} else {
					logger.logp(Level.FINER, className, "receiveMechanisms", "error.mechanisms.element");
					throw new IllegalStateException();
				}
			} else {
				throw new IllegalStateException();
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			String sb = getDisplayString(mechanisms);
			logger.exiting(className, "receiveMechanisms", sb);
		}

		return mechanisms;
	}

	/**
	 * Turns the next SASL element into a Reply: a challenge becomes type 1 with decoded text,
	 * success becomes type 3, and failure becomes type 2 with a cause. Null is returned when the
	 * first event is not a start element, the name is not one of these three, or the expected end
	 * tag does not follow.
	 */
	private Reply receiveReply() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "receiveReply");
		}

		Reply reply = null;
		String failureCause = null;

		XMLReader reader = outgoingConnection.getReader();
		XMLEvent xmlEvent = reader.nextEvent();

		if (xmlEvent.isStartElement()) {
			StartElement seReply = (StartElement) xmlEvent;
			QName qName = seReply.getName();

			if (CHALLENGE.equals(qName)) {
				xmlEvent = reader.nextEvent();

				// A challenge must contain text, so an empty challenge element throws.
				if (!xmlEvent.isCharacters()) {
					logger.logp(Level.FINER, className, "receiveReply", "error.challenge.element");
					throw new IllegalStateException();
				}

				String rawChallenge = ((Characters) xmlEvent).getData();
				String challenge = null;
				try {
					// The challenge is Base64-decoded and read as UTF-8. Any decoding error is
					// turned into an IllegalStateException.
					challenge = new String(Base64.decode(rawChallenge), "UTF-8");
				} catch (Exception e) {
					logger.logp(Level.FINER, className, "receiveReply", "error.receive.challenge.data");
					throw new IllegalStateException();
				}

				xmlEvent = reader.nextEvent();

				if (xmlEvent.isEndElement()) {
					EndElement eeChallenge = (EndElement) xmlEvent;

					if (!CHALLENGE.equals(eeChallenge.getName())) {
						logger.logp(Level.FINER, className, "receiveReply", "error.challenge.element");
						throw new IllegalStateException();
					}

					reply = new Reply();
					reply.setType(1);
					reply.setChallenge(challenge);
				}
			} else if (SUCCESS.equals(qName)) {
				xmlEvent = reader.nextEvent();

				if (xmlEvent.isEndElement()) {
					EndElement eeSuccess = (EndElement) xmlEvent;
					qName = eeSuccess.getName();

					if (!SUCCESS.equals(qName)) {
						logger.logp(Level.FINER, className, "receiveReply", "error.success.element");
						throw new IllegalStateException();
					}

					reply = new Reply();
					reply.setType(3);
				}
			} else if (FAILURE.equals(qName)) {
				// The cause is the local name of the last child in the SASL namespace, so
				// <failure><not-authorized/></failure> gives "not-authorized". Each child must
				// close directly with its own end tag.
				while (reader.hasNext()) {
					xmlEvent = reader.nextEvent();

					if (xmlEvent.isStartElement()) {
						StartElement seFailure = (StartElement) xmlEvent;
						QName failureName = seFailure.getName();
						String namespaceURI = failureName.getNamespaceURI();
						if (namespaceURI.equals("urn:ietf:params:xml:ns:xmpp-sasl")) {
							failureCause = seFailure.getName().getLocalPart();
						}
						xmlEvent = reader.nextEvent();

						if (xmlEvent.isEndElement()) {
							EndElement eeFailure = (EndElement) xmlEvent;

							if (!seFailure.getName().equals(eeFailure.getName())) {
								logger.logp(Level.FINER, className, "receiveReply", "error.failure.element");
								throw new IllegalStateException();
							}
						}
					} else if (xmlEvent.isEndElement()) {
						EndElement eeFailure = (EndElement) xmlEvent;
						QName failureName = eeFailure.getName();

						if (!FAILURE.equals(failureName)) {
							logger.logp(Level.FINER, className, "receiveReply", "error.failure.element");
							throw new IllegalStateException();
						}

						reply = new Reply();
						reply.setType(2);
						reply.setCause(failureCause);
						break;
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "receiveReply", reply);
		}

		return reply;
	}

	/**
	 * Returns true only for an empty success element. A success element followed by anything but
	 * its end tag throws.
	 */
	private boolean receiveStatus() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "receiveStatus");
		}

		boolean status = false;

		XMLReader reader = outgoingConnection.getReader();
		XMLEvent xmlEvent = reader.nextEvent();

		if (xmlEvent.isStartElement()) {
			StartElement startElement = (StartElement) xmlEvent;
			QName qName = startElement.getName();

			if (SUCCESS.equals(qName)) {
				xmlEvent = reader.nextEvent();

				if (xmlEvent.isEndElement()) {
					EndElement endElement = (EndElement) xmlEvent;
					qName = endElement.getName();
					if (SUCCESS.equals(qName)) {
						status = true;
					}
				}

				if (status == false) {
					logger.logp(Level.FINER, className, "receiveStatus", "error.success.element");
					throw new IllegalStateException();
				}
			} else if (FAILURE.equals(qName)) {
				String failureCause = null;

				// For a failure, the cause is logged at FINE. Reading continues past the failure
				// end tag until the reader reports no more events, and the method then returns
				// false.
				while (reader.hasNext()) {
					xmlEvent = reader.nextEvent();

					if (xmlEvent.isStartElement()) {
						StartElement seFailure = (StartElement) xmlEvent;
						QName failureName = seFailure.getName();
						String namespaceURI = failureName.getNamespaceURI();
						if (namespaceURI.equals("urn:ietf:params:xml:ns:xmpp-sasl")) {
							failureCause = seFailure.getName().getLocalPart();
							logger.logp(Level.FINE, className, "receiveStatus", "error.failure.cause", new String[] { failureCause });
						}
						xmlEvent = reader.nextEvent();

						if (xmlEvent.isEndElement()) {
							EndElement eeFailure = (EndElement) xmlEvent;

							if (!eeFailure.getName().equals(seFailure.getName())) {
								logger.logp(Level.FINER, className, "receiveStatus", "error.failure.cause.element");
								throw new IllegalStateException();
							}
						}
					} else if (xmlEvent.isEndElement()) {
						EndElement eeFailure = (EndElement) xmlEvent;
						QName failureName = eeFailure.getName();

						if (!FAILURE.equals(failureName)) {
							logger.logp(Level.FINER, className, "receiveStatus", "error.failure.element");
							throw new IllegalStateException();
						}
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "receiveStatus");
		}

		return status;
	}

	private void sendAbort() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "sendAbort");
		}

		XMLWriter writer = outgoingConnection.getWriter();

		// Writes an abort element in the SASL namespace, with the namespace also given as an
		// explicit xmlns attribute, and flushes it at once.
		writer.writeStartElement("urn:ietf:params:xml:ns:xmpp-sasl", "abort");
		writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
		writer.writeEndElement();
		writer.flush();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "sendAbort");
		}
	}

	private void sendResponse(String response) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "sendResponse", response);
		}

		XMLWriter writer = outgoingConnection.getWriter();

		// The response text is written as given inside a response element in the SASL namespace,
		// then flushed.
		writer.writeStartElement("urn:ietf:params:xml:ns:xmpp-sasl", "response");
		writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
		writer.writeCharacters(response);
		writer.writeEndElement();
		writer.flush();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "sendResponse");
		}
	}

	private void sendOpeningStream() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "sendOpeningStream");
		}

		XMLWriter writer = outgoingConnection.getWriter();

		// Opens the server stream with the jabber:server default namespace, the stream prefix, the
		// from and to domains and version 1.0. No end element is written, because the stream
		// element stays open for the whole session.
		writer.writeStartElement("stream:stream");
		writer.writeAttribute("xmlns", "jabber:server");
		writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
		writer.writeAttribute("from", fromDomain);
		writer.writeAttribute("to", toDomain);
		writer.writeAttribute("version", "1.0");
		// An empty character write follows the attributes before the flush.
		writer.writeCharacters("");
		writer.flush();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "sendOpeningStream");
		}
	}

	private void sendAuth(String mechanism, String initialResponse) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "sendAuth", new Object[] { mechanism, initialResponse });
		}

		XMLWriter writer = outgoingConnection.getWriter();

		writer.writeStartElement("auth");
		writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
		writer.writeAttribute("mechanism", mechanism);

		// The initial response is written only when non-empty. EXTERNAL passes the Base64
		// authorization id, while DIGEST-MD5 passes null and gets an empty auth element.
		if (initialResponse != null && initialResponse.length() > 0) {
			writer.writeCharacters(initialResponse);
		}

		writer.writeEndElement();
		writer.flush();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className, "sendAuth");
		}
	}
}
