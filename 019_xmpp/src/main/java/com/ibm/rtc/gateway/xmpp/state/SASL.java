/*
 * Runs the outgoing side of a server-to-server XMPP SASL negotiation as one state of a state
 * machine, then moves the state manager to "connected" or "disconnected". stateEntered drives the
 * whole dialog synchronously on connOut's reader and writer. It reads the partner's stream header
 * and features and picks a mechanism. It creates a javax SaslClient that uses this object as its
 * callback handler, sends auth, and loops through challenge and response until the client is
 * complete; if no client can be created it falls back to EXTERNAL. The negotiationState flags
 * record progress, and several readers check earlier flags, so the steps must run in order; the
 * flags are reset after every attempt.
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;
import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;
import com.ibm.rtc.gateway.xmpp.util.DNSUtil;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;
import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.util.XMPPConfigRdr;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Abort;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Auth;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Challenge;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.ChallengeMessage;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Failure;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Mechanism;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Mechanisms;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Response;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.ResponseMessage;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.SASLFailedException;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Success;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;
import com.ibm.ws.util.Base64;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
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
 * The SASL finite automaton knows several dialog kinds to negotiate a SASL
 * authentification. Based on the RFC it procedes as follows: SASL-Begin: <--
 * 'stream+features' --> auth(choice,initial-response) <-- repeat until
 * 'success' { continue: challenge(data) --> response(data) } <-- 'success' -->
 * COMMON-SecurityLayerNegotiation-BEGIN stream <-- stream COMMON-LayerNegotiation-END
 * <-- 'stream+features'
 */
public class SASL extends XMPPState implements CallbackHandler {

	private static final String _className = SASL.class.getName();
	private static final Logger _logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(SASL.class));

	private static final QName features = new QName("http://etherx.jabber.org/streams", "features"); //$NON-NLS-1$ //$NON-NLS-2$

	private static final QName stream = new QName("http://etherx.jabber.org/streams", "stream"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Progress flags by index: 1 means negotiation started, 2 means the initial stream was read, 3
	 * means a mechanism was accepted, and 10 means a new stream header was sent. No other index is
	 * set here.
	 */
	private boolean[] negotiationState = new boolean[12];

	private String _id;

	private XMPPStream _receivedInitStream;

	private Mechanisms _mechanisms;

	private Vector _challenges;

	private Vector _responses;

	private SaslClient _sc;

	private final String _fromDomain;
	private final String _toDomain;
	/**
	 * Bytes from SaslClient.evaluateChallenge, written by acceptChallenge and read by sendResponse
	 * together with _challengeMessage.
	 */
	private byte[] _response;

	private ChallengeMessage _challengeMessage;

	/**
	 * from becomes the SASL authorization id and, on the EXTERNAL path, the base64 initial
	 * response.
	 */
	public SASL(final StateManager stateManager, final ConnectionIn cI, final ConnectionOut cO, final String from, final String to) {
		super(stateManager, cI, cO);
		_fromDomain = from;
		_toDomain = to;
	}

	/**
	 * This mehtod should not be called because in general it can only seen on one side of the connection.
	 */
	@Override
	public void handleXMPPPacket(final XMPPPacket xMPPPacket) {
		// Packets are not processed while this state is active; each one is only logged as a
		// warning.
		_logger.entering(_className, "handleXMPPPacket", //$NON-NLS-1$
			new Object[] { xMPPPacket });
		_logger.logp(Level.WARNING, "SASL", "handleXMPPPacket", "warn.s2s.stillrunning"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void stateEntered() {
		_logger.entering(_className, "stateEntered"); //$NON-NLS-1$
		
		try {
			// state: negotiation started
			negotiationState[1] = true;
			// receiving the initial stream element from the other side.
			readInitFromServer();
			// handling those feature that the server advertise (only
			// mechanisms are handled)
			readMechanisms();

			// get a supported mechanism
			_sc = Sasl.createSaslClient(selectMechanism(), _fromDomain, "xmpp", //$NON-NLS-1$
				this.connOut.getHostName(), null, this);

			if (_sc != null)
			{

				// send feature that the client choosen
				Auth auth = new Auth();
				auth.setMechanism(_sc.getMechanismName());
				auth.writeToStream(connOut.getWriter());

				// do some challenge response until it is completed or failed
				while (!_sc.isComplete()) {
					acceptChallenge();
					sendResponse();
					receiveStatus();
					handleResult();
				}
				initiateToServer();
				readNewInitFromServer();

			} else
			// signed by ca connections starts here
			{
				Auth auth = new Auth();
				auth.setMechanism("EXTERNAL");
				// The initial response is the local domain encoded in the platform default
				// charset, then base64. receiveStatus throws on a failure element, so the new
				// stream is opened only when no failure arrives.
				auth.setInitialResponse(Base64.encode(this._fromDomain.getBytes()));
				auth.writeToStream(connOut.getWriter());
				StAXHelper.logElement(_logger,auth);
				receiveStatus();
				initiateToServer();
				readNewInitFromServer();
			}
			// the incoming connection continues on the negotiated stream
			connIn.setReader(connOut.getReader());
			stateManager.setNextState("connected");

		} catch (final Exception e) {
			// Every exception ends here, including the IllegalStateException from the order checks
			// and SASLFailedException, and sends the state machine to "disconnected".
			_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			_logger.logp(Level.SEVERE, _className, "stateEntered", "error.sasl.start", new String[] { e.toString(), "disconnected" }); //$NON-NLS-1$ //$NON-NLS-2$
			stateManager.setNextState("disconnected");

		} finally {
			// A fresh array makes isAlreadyStarted false again after both success and failure.
			negotiationState = new boolean[12];
		}

		_logger.exiting(_className, "stateEntered"); //$NON-NLS-1$
	}

	/**
	 * If DIGEST-MD5 is advertised, it is the only candidate. Otherwise the full advertised list
	 * goes to Sasl, which takes the first one it supports. Example: {"EXTERNAL","DIGEST-MD5"}
	 * gives {"DIGEST-MD5"}, and {"PLAIN"} stays {"PLAIN"}. Relies on readMechanisms having filled
	 * _mechanisms.
	 */
	private String[] selectMechanism() {
		String[] mechanisms = _mechanisms.getMechanisms();
		for (int i = 0; i < mechanisms.length; i++) {
			if (mechanisms[i].equals("DIGEST-MD5")) {
				return new String[] { "DIGEST-MD5" };
			}
		}
		return mechanisms;
	}

	/**
	 * Consumes one element. On success it sends a new stream header and re-reads the partner's
	 * header through readInitFromServer, which works because flag 1 is still set. On failure it
	 * reads the next event as an end element and throws only when that is the stream end. Other
	 * elements are read and ignored.
	 */
	private void handleResult() throws SAXException, SASLFailedException {
		final XMLReader reader = connOut.getReader();
		_logger.entering(_className, "handleResult"); //$NON-NLS-1$

		if (reader.hasNext()) {
			final XMLEvent event = reader.nextEvent();
			if (event.isStartElement()) {
				final StartElement se = (StartElement) event;
				if (se.getName().equals(Success.QNAME)) {
					final Success success = new Success();
					success.readFromStream(se, reader);
					initiateToServer();
					readInitFromServer();
				} else if (se.getName().equals(Failure.QNAME)) {
					final Failure challenge = new Failure();

					challenge.readFromStream(se, reader);
					final EndElement endElement = (EndElement) reader.nextEvent();

					if (endElement.getName().equals(XMPPStream.QNAME)) {
						_logger.logp(Level.SEVERE, _className, "handleResult", "error.sasl.authn", new String[] { challenge.getCause() }); //$NON-NLS-1$ //$NON-NLS-2$
						throw new SASLFailedException();
					}
				}
			}
		}

		_logger.exiting(_className, "handleResult"); //$NON-NLS-1$
	}

	/**
	 * Writes a Response element with no data set.
	 */
	private void sendAcceptResponse() throws SAXException {

		final XMLWriter writer = connOut.getWriter();
		final Response response = new Response();
		response.writeToStream(writer);
	}

	/**
	 * Success is consumed quietly and failure throws with its cause. Any other element, or no
	 * event at all, returns normally so the caller goes on.
	 */
	private void receiveStatus() throws SAXException, SASLFailedException {
		final XMLReader reader = connOut.getReader();
		_logger.entering(_className, "receiveStatus"); //$NON-NLS-1$

		if (reader.hasNext()) {
			final XMLEvent event = reader.nextEvent();
			if (event.isStartElement()) {
				final StartElement se = (StartElement) event;

				if (se.getName().equals(Success.QNAME)) {
					final Success success = new Success();
					success.readFromStream(se, reader);
				} else if (se.getName().equals(Failure.QNAME)) {
					if (_logger.isLoggable(Level.FINE)) {
						_logger.log(Level.FINE, event.toString());
					}
					final Failure challenge = new Failure();
					challenge.readFromStream(se, reader);
					throw new SASLFailedException(challenge.getCause());
				}
			}
		}

		_logger.exiting(_className, "receiveStatus"); //$NON-NLS-1$
	}

	/**
	 * Writes an Abort element to cancel the exchange.
	 */
	private void sendAbort() throws SAXException {
		final XMLWriter writer = connOut.getWriter();
		final Abort abort = new Abort();
		abort.writeToStream(writer);

	}

	/**
	 * Skips an optional start-document event. A stream header is stored and sets flag 2. An error
	 * element is only logged and leaves flag 2 false, so readMechanisms then throws
	 * IllegalStateException. Any non-start event raises SAXException.
	 */
	private void readInitFromServer() throws SAXException {

		final XMLReader reader = connOut.getReader();
		_logger.entering(_className, "readInitFromServer"); //$NON-NLS-1$

		if (!negotiationState[1]) {
			throw new IllegalStateException();
		}

		if (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();

			if (event.isStartDocument()) {
				event = reader.nextEvent();
			}

			if (event.isStartElement()) {
				final StartElement se = (StartElement) event;
				if (se.getName().equals(XMPPStream.QNAME)) {
					_receivedInitStream = new XMPPStream();
					_receivedInitStream.readFromStream(se, reader);
					negotiationState[2] = true;
				} else if (se.getName().getLocalPart().indexOf("error") > -1) {
					final XMPPError e = new XMPPError();
					e.readFromStream(se, reader);
					ParserHelper.logElement(e);
				}
			} else {
				throw new SAXException();
			}
		}

		_logger.exiting(_className, "readInitFromServer"); //$NON-NLS-1$
	}

	private void sendResponse() {
		_logger.entering(_className, "sendResponse"); //$NON-NLS-1$

		// The SASL client's bytes are decoded with the default charset. ResponseMessage combines
		// them with the stored challenge, and its text is encoded again as the response payload.
		String responseDigestMD5 = new String(_response);
		ResponseMessage responseMessage = new ResponseMessage(_challengeMessage);

		responseMessage.parseMessage(responseDigestMD5);

		final Response response = new Response();
		response.setResponse(responseMessage.toString().getBytes());
		try {
			response.writeToStream(connOut.getWriter());
		} catch (final SAXException e) {
			// A write failure is only logged, and stateEntered continues into receiveStatus.
			_logger.logp(Level.SEVERE, "SASL", "sendResponse", "error.write.stream", e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		_logger.exiting(_className, "sendResponse"); //$NON-NLS-1$
	}

	/*
	 * Receives a challenge from the server and evaluates it with the SASL
	 * client. The resulting response is sent by sendResponse.
	 */
	private void acceptChallenge() throws SASLFailedException, SaslException {
		_logger.entering(_className, "acceptChallenge"); //$NON-NLS-1$

		final XMLReader reader = connOut.getReader();

		try {
			// Reads without a hasNext check. Challenge data is handed to the SASL client. A
			// temporaryAuthFailure is logged and returns without changing _response, so
			// sendResponse sends the previous response again. Any other failure cause throws.
			// SAXException is logged and swallowed.
			final XMLEvent event = reader.nextEvent();

			if (event.isStartElement()) {
				final StartElement se = (StartElement) event;
				if (se.getName().equals(Challenge.QNAME)) {
					final Challenge challenge = new Challenge();
					challenge.readFromStream(se, reader);
					String challengeString = challenge.getChallenge();
					// A SaslException from the client propagates out of stateEntered's loop to the
					// disconnect path.
					_response = _sc.evaluateChallenge(challengeString.getBytes());
					_challengeMessage = new ChallengeMessage(challengeString);

				} else if(se.getName().equals(Failure.QNAME)){
					final Failure failure = new Failure();
					failure.readFromStream(se, reader);
					String failureState = failure.getCause();
					
					if(failureState.equals("temporaryAuthFailure")){
						_logger.logp(Level.SEVERE, _className,"acceptChallenge", failureState);
					} else{
						throw new SASLFailedException();
					}
				}
			}
		} catch (final SAXException e) {
			_logger.logp(Level.SEVERE, "SASL", "acceptChallenge", "error.read.stream", e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		_logger.exiting(_className, "acceptChallenge"); //$NON-NLS-1$
	}

	/**
	 * Returns the first advertised mechanism that is DIGEST-MD5 or EXTERNAL, in server order, and
	 * sets flag 3. It requires flag 2 and throws IllegalStateException when neither mechanism is
	 * offered.
	 */
	private String acceptDigestMD5() {
		_logger.entering(_className, "acceptDigestMD5"); //$NON-NLS-1$

		if (!negotiationState[2]) {
			throw new IllegalStateException();
		}

		Iterator iterator = _mechanisms.getMechanism();
		Mechanism mechanism = null;
		while (iterator.hasNext() && mechanism == null) {
			final Mechanism internalMechanism = (Mechanism) iterator.next();
			if (internalMechanism.isDigestMD5() || internalMechanism.isExternal()) {
				if (_logger.isLoggable(Level.FINE)) {
					_logger.log(Level.FINE, internalMechanism.getMechanism());
				}
				mechanism = internalMechanism;
			}

		}
		if (mechanism == null) {
			throw new IllegalStateException("");
		}

		negotiationState[3] = true;

		_logger.exiting(_className, "acceptDigestMD5"); //$NON-NLS-1$
		return mechanism.getMechanism();
	}

	/**
	 * Reading the mechanisms that a provided by the server.
	 * 
	 * @throws SAXException
	 */
	private void readMechanisms() throws SAXException {
		_logger.entering(_className, "readMechanisms"); //$NON-NLS-1$

		// Flag 2 is set only when readInitFromServer parsed a stream header, so calling this first
		// or after an error element fails here.
		if (!negotiationState[2]) {
			throw new IllegalStateException();
		}

		final XMLReader reader = connOut.getReader();

		if (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();

			if (event.isStartElement()) {
				final StartElement se = (StartElement) event;

				if (!se.getName().equals(features)) {
					_logger.logp(Level.FINE, _className, "readMechanisms", //$NON-NLS-1$
						"Unexpected features"); //$NON-NLS-1$
					throw new IllegalStateException();
				}

				// Checking for next level of XML structure
				event = reader.nextEvent();
				if (event.isStartElement()) {
					StartElement element = (StartElement) event;
					// A starttls feature is skipped, not negotiated. Events are discarded up to
					// its end tag, and the next event is cast to the start of the mechanisms
					// element.
					if (element.getName().getLocalPart().equals("starttls")) {
						XMLEvent xmlEvent = reader.nextEvent();
						while (!(xmlEvent.isEndElement() && ((EndElement) xmlEvent).getName().getLocalPart().equals("starttls"))) {
							xmlEvent = reader.nextEvent();
						}
						element = (StartElement) reader.nextEvent();
					}

					_mechanisms = new Mechanisms();
					_mechanisms.readFromStream(element, reader);
				}
			}

			// Consumes the event after the mechanisms element, which is the features end tag in
			// the expected layout. Its name is not checked.
			event = reader.nextEvent();
			if (event.isEndElement()) {
				final EndElement ee = (EndElement) event;
			}
		}

		_logger.exiting(_className, "readMechanisms"); //$NON-NLS-1$
	}

	/*
	 * <--'stream+features' --> --> <stream:stream
	 * xmlns:STREAM="http://etherx.jabber.org/streams"
	 * xmlns="jabber:server" id="some-id" from="im.example.com" version="1.0">
	 */
	private void initiateToServer() throws SAXException {
		_logger.entering(_className, "initiateToServer"); //$NON-NLS-1$

		final XMLWriter writer = connOut.getWriter();
		// Initiate the inter server connection
		final XMPPStream sendStream = new XMPPStream(connIn.getDomain(), DNSUtil.getInstance().getLocalhostDomain());
		sendStream.setVersion("1.0");
		sendStream.writeToStream(writer);

		// Flag 10 is set after every header write, including the one inside handleResult.
		negotiationState[10] = true;

		_logger.exiting(_className, "initiateToServer"); //$NON-NLS-1$

	}

	public void setLoggingLevel(Level level) {
		_logger.setLevel(level);
	}

	/**
	 * Runs after authentication. It reads the partner's new stream header, then the features start
	 * tag, logging SEVERE instead of throwing on a mismatch, then exactly one more event.
	 */
	private void readNewInitFromServer() throws SAXException {

		_logger.entering(_className, "readNewInitFromServer"); //$NON-NLS-1$
		final XMLReader reader = connOut.getReader();
		if (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();

			if (event.isStartElement()) {
				final StartElement se = (StartElement) event;

				if (se.getName().equals(XMPPStream.QNAME)) {
					final XMPPStream stream = new XMPPStream();
					stream.readFromStream(se, reader);
				}
			}

			event = reader.nextEvent();
			if (event.isStartElement()) {

				final StartElement se = (StartElement) event;

				if (!se.getName().equals(features)) {
					_logger.log(Level.SEVERE, "Expected features"); //$NON-NLS-1$
				}

				event = reader.nextEvent();
				if (event.isEndElement()) {
					final EndElement endElement = (EndElement) event;
				}
			}

		}
		_logger.exiting(_className, "readNewInitFromServer");
	}

	/**
	 * Reads the initial stream elements sent by the partner on the incoming
	 * connection.
	 */
	@Override
	public void connInEst() {
		_logger.entering(_className, "connInEst");

		// After the base class setup, reads and discards the partner's stream header on the
		// incoming connection, skipping an optional start-document event. A parse error is only
		// logged.
		super.connInEst();
		
		final XMLReader reader = this.connIn.getReader();
		try {
			if (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();

				if (event.isStartDocument()) {
					event = reader.nextEvent();
				}

				XMPPStream initStream = new XMPPStream();

				if (event.isStartElement()) {
					initStream.readFromStream((StartElement) event, reader);
				}

			}
		} catch (SAXException e) {
			_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}
		_logger.exiting(_className, "connInEst");
	}

	@Override
	public boolean isAlreadyStarted() {
		// True only from the start of stateEntered until its finally block resets the flags.
		return negotiationState[1];
	}

	/**
	 * Supplies credentials from the configuration properties SASL_DIGEST_USER and
	 * SASL_DIGEST_PASSWORD. A missing password is set as null. Any other callback type is logged
	 * at FINE and left unanswered rather than raising UnsupportedCallbackException.
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				((NameCallback) callbacks[i]).setName(XMPPConfigRdr.getInstance().getProperties().getProperty("SASL_DIGEST_USER"));
			} else if (callbacks[i] instanceof PasswordCallback) {
				String password = XMPPConfigRdr.getInstance().getProperties().getProperty("SASL_DIGEST_PASSWORD");
				((PasswordCallback) callbacks[i]).setPassword(password == null ? null : password.toCharArray());
			} else {
				if (_logger.isLoggable(Level.FINE)) {
					_logger.log(Level.FINE, "Callback " + callbacks[i].getClass().getName());
				}
			}
		}

	}
}
