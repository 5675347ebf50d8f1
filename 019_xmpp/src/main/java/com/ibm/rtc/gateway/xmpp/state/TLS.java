/*
 * Negotiates STARTTLS on the outgoing side of a server-to-server XMPP connection. stateEntered
 * opens a stream, checks the peer's reply and sends a starttls request. After the peer answers
 * with proceed, it wraps the existing socket in an SSLSocket and hands that socket to the outgoing
 * connection. The SSL context comes from a WebSphere SSL configuration when running inside WAS,
 * and otherwise from key and trust store files described by SSLRepertoire. A handshake listener
 * clears _startedToWork and signals a condition that stateEntered waits on under _lock. Rejections
 * and exceptions move to dialback, a wait timeout moves to disconnected, and success reopens the
 * stream and moves to SASL.
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;
import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;
import com.ibm.rtc.gateway.xmpp.util.SSLRepertoire;
import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.util.XMPPConfigRdr;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;
import com.ibm.websphere.ssl.JSSEHelper;
import com.ibm.websphere.ssl.SSLConfigChangeEvent;
import com.ibm.websphere.ssl.SSLConfigChangeListener;
import com.ibm.websphere.ssl.SSLException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class TLS extends XMPPState {

	private static String _className = TLS.class.getName();
	static final Logger logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(TLS.class));

	private final String m_toDomain;
	/**
	 * True while a negotiation is running. stateEntered sets it on entry and clears it in its
	 * finally block, the handshake listener clears it under _lock, and isAlreadyStarted reports
	 * it.
	 */
	private boolean _startedToWork = false;
	final Lock _lock = new ReentrantLock();
	/**
	 * The handshake listener signals this condition, and stateEntered waits on it while holding
	 * _lock.
	 */
	final Condition _SSLHandshakeComplete = _lock.newCondition();
	/**
	 * Matched against start elements in readOpeningResponse as an accepted reply to the opening
	 * stream.
	 */
	static final QName _tlsXMLelem = new QName("starttls");

	public TLS(StateManager s, ConnectionIn connIn, ConnectionOut connOut,
			String toDomain) {
		super(s, connIn, connOut);
		m_toDomain = toDomain;
	}

	@Override
	public void stateEntered() {
		logger.entering("TLS", "stateEntered");
		try {
			_startedToWork = true;
			// This is the host name of the remote end, taken from the plain socket before it is
			// replaced by the SSL socket.
			final String ourInetName = connOut.getSocket().getInetAddress()
					.getHostName();
			sendOpeningStream(m_toDomain);
			// Any reply other than a stream header or a starttls element counts as a refusal, so
			// the connection falls back to dialback.
			if (!readOpeningResponse()) {
				logger.logp(Level.WARNING, "TLS", "stateEntered",
						"warn.tls.reject");
				stateManager.setNextState(DIALBACK_STATE);
				return;
			}
			sendStrtTLSString(m_toDomain);
			// Blocks reading the outgoing stream until proceed is found or the reader has no more
			// events.
			if (!isProceedArrived()) {
				logger.logp(Level.WARNING, "TLS", "stateEntered",
						"warn.tls.reject");
				stateManager.setNextState(DIALBACK_STATE);
				return;
			}
			SSLSocket sslSocket = createSSLSocket();
			// The handshake is started explicitly here, and only afterwards is the connection
			// switched, so the encrypted socket is never handed over before it exists.
			sslSocket.startHandshake();
			// From this point, reads and writes on connOut use the SSL socket;
			// initNewStreamAfterTls depends on this.
			connOut.upgrade2SSLSocket(sslSocket);
			logger.logp(Level.INFO, "TLS", "stateEntered",
					"info.tls.completed", new String[] { m_toDomain });
			final long cTime = System.currentTimeMillis();
			// For example, the default of 20 seconds gives a limit of 20000 ms against cTime in
			// the loop below.
			final long waitForSSL2DO = setMaxWaitTime4SSL(); // seconds
			_lock.lock();
			try {
				// protected from  spurious wakeups or interrupts.
				while (_startedToWork) {
					// await returns on a signal, on timeout or spuriously; only the flag decides
					// whether to keep waiting, and each pass waits the full period again.
					_SSLHandshakeComplete.await(waitForSSL2DO,
							TimeUnit.SECONDS);
					// The deadline is measured from cTime, not per await. With a 20 s limit, a
					// wakeup at 20.001 s with the flag still set disconnects, while an early
					// spurious wakeup loops again.
					if (_startedToWork && (System.currentTimeMillis() - cTime) > TimeUnit.SECONDS.toMillis(waitForSSL2DO)){
						stateManager.setNextState(XMPPState.DISCONNECTED_STATE);
						return;
					}
					// Thread.interrupted clears the interrupt status, and this path returns
					// without choosing a next state.
					if(Thread.interrupted())  /* Clears interrupted status! */
						return;
				}	
			} finally {
				_lock.unlock();
			}
			// XMPP requires a fresh stream header after TLS, so SASL only starts after the stream
			// is reopened.
			initNewStreamAfterTls(ourInetName);
			stateManager.setNextState(SASL_STATE);
		
		} catch (Exception e) {
			logger
					.logp(Level.SEVERE, "TLS", "stateEntered",
							"error.tls.start", new String[] { e.toString(),
									DIALBACK_STATE });
			// Write, read and handshake failures all end here, with the dialback state name
			// included in the log parameters.
			stateManager.setNextState(DIALBACK_STATE);
		} finally {
			// Runs on every exit path, including the early returns, so isAlreadyStarted reports
			// false once stateEntered has finished.
			_startedToWork = false;
		}
	}
	
	/**
	 * Reads WAIT_4_SSL_TO_COMPLETE in seconds. For example, "45" gives 45, while a missing value
	 * or "abc" gives the default of 20.
	 */
	private long setMaxWaitTime4SSL(){
		long retVal = 20; //default: 20 seconds
		String timeToWait4SSL = XMPPConfigRdr.getInstance().getProperties().getProperty("WAIT_4_SSL_TO_COMPLETE");
		if (timeToWait4SSL != null){
			try {
				retVal = Integer.valueOf(timeToWait4SSL);
			} catch (NumberFormatException e) {
				retVal = 20;
			}
		}
		return retVal;	
	}
	/**
	 * read out'ing connection response for opening the TLS.
	 * 
	 * @return bolean whether we can continue with TLS (true) or not (false).
	 */
	private boolean readOpeningResponse() {
		// Reads events until the reader returns null. The first stream or starttls start element
		// gives true, and characters and end elements are only logged at FINE.
		try {
			XMLReader reader = connOut.getReader();
			XMLEvent event = reader.nextEvent();		
			while (event != null) {
				if (event.isStartElement()) {
					StartElement stNode = (StartElement) event;
					if (stNode.getName().equals(XMPPStream.QNAME)) {
						if (logger.isLoggable(Level.FINE))
							logger.logp(Level.FINE, "TLS",
									"readOpeningResponse", "detected :"
											+ stNode.getName().toString()
											+ " proceeding next step with TLS");
						return true;
					} else if (stNode.getName().equals(_tlsXMLelem)) {
						if (logger.isLoggable(Level.FINE))
							logger.logp(Level.FINE, "TLS",
									"readOpeningResponse", "detected :"
											+ stNode.getName().toString()
											+ " proceeding next step with TLS");
						return true;
					} else {
						// A start element whose local name contains "error" after its first
						// character is parsed as an XMPPError, logged, and ends the scan with
						// false.
						if (stNode.getName().getLocalPart().indexOf("error") > 0) {
							XMPPError xmppError = new XMPPError();
							xmppError.readFromStream(stNode, reader);
							ParserHelper.logElement(xmppError);
							break;
						}
					}
				} else if (event.isCharacters()) {
					Characters chars = (Characters) event;
					if (logger.isLoggable(Level.FINE))
						logger.logp(Level.FINE, "TLS",
								"readOpeningResponse", chars.getData());
				} else if (event.isEndElement()) {
					EndElement endElem = (EndElement) event;
					if (logger.isLoggable(Level.FINE))
						logger.logp(Level.FINE, "TLS",
								"readOpeningResponse", endElem.getName()
										.toString());
					
				}
				event = reader.nextEvent();
			}
		} catch (SAXException exc) {
			// A parse failure is logged and reported as false, which makes stateEntered fall back
			// to dialback.
			logger.logp(Level.SEVERE, "TLS", "readOpeningResponse", exc
					.getLocalizedMessage(), exc);
		}
		return false;
	}


	/**
	 * Searches the incoming stream for the "proceed" element answering
	 * the starttls request.
	 * 
	 * @return true if "proceed" is detected.
	 * @throws SAXException
	 */
	private boolean isProceedArrived() throws SAXException {
		logger.entering("TLS", "isProceedArrived");
		XMLReader reader = connOut.getReader();
		// forwardToTag returns non-null once it reaches a proceed element; otherwise the loop
		// retries while the reader still has events, and returns false when the reader is
		// exhausted.
		while (reader.hasNext()) {
			logger
			.logp(
					Level.FINER,
					"TLS",
					"isProceedArrived",
					"TLS#isProceedArrived will search for proceed in text");
			if (StAXHelper.forwardToTag("proceed", reader) != null)
				return true;
			else 
				logger.logp(Level.FINER, "TLS",
								"isProceedArrived",
								"TLS#isProceedArrived failed. probably failure");
			
		}
		return false;
	}

	@Override
	public void stateLeft() {
	}

	@Override
	public void handleXMPPPacket(XMPPPacket paket) {
		logger.entering("TLS#handleXMPPPacket", paket.toString());
		// Packets that arrive during negotiation are not processed here, only reported as a
		// warning.
		logger.logp(Level.WARNING, "TLS", "handleXMPPPacket",
				"warn.s2s.stillrunning");
	}

	/**
	 * create an SSL Socket layered over the socket of the outgoing connection.
	 * 
	 * @return returns the socket we created, or null if creation failed.
	 */
	private SSLSocket createSSLSocket() {

		try {
			SSLContext sslContext = getSSLContext();
			Socket inetSoc = connOut.getSocket();
			SSLSocketFactory socketFac = sslContext.getSocketFactory();
			// The socket is layered over the existing plain socket with autoClose set to true, so
			// closing the SSL socket also closes the plain one. m_toDomain is passed as the peer
			// host.
			SSLSocket sslSocket = (SSLSocket) socketFac.createSocket(inetSoc,
					m_toDomain,
					inetSoc.getPort(), true);
			
			logger.logp(Level.INFO, "TLS", "createSSLSocket", 
					"createSSLSocket to:" + sslSocket.getInetAddress().getHostName()
					+  ":" + sslSocket.getPort());
			
			// JSSE delivers this event on its own thread. The flag is changed and the condition
			// signalled under _lock, so the waiting thread in stateEntered sees the update.
			sslSocket
						.addHandshakeCompletedListener(new HandshakeCompletedListener() {
							public void handshakeCompleted(
								HandshakeCompletedEvent handshakeComplEvt) {
								logger.logp(Level.INFO, "TLS", "createSSLSocket", "info.ssl.completed");
								_lock.lock();								
								try {
									_startedToWork = false;
									_SSLHandshakeComplete.signal();
								} finally {
									_lock.unlock();
								}
							}
						});

			sslSocket.setEnabledProtocols(tlsProtocols(sslSocket));
			SSLParameters sslParams = sslSocket.getSSLParameters();
			// With the HTTPS identification algorithm, JSSE checks during the handshake that the
			// peer certificate matches the host name m_toDomain.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParams);
			return sslSocket;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "TLS failed: switching to dialback.",
					ex);
			// The state is set to dialback here and null is returned. The startHandshake call in
			// stateEntered then throws, and its catch block sets dialback again.
			stateManager.setNextState(DIALBACK_STATE);
			return null;
		}
	}

	/**
	 * the TLS protocol versions (TLSv1 and newer) supported by the socket.
	 */
	private static String[] tlsProtocols(SSLSocket sslSocket) {
		// Keeps only protocols whose names start with "TLSv1", such as TLSv1, TLSv1.2 and TLSv1.3,
		// and drops names like SSLv3 or SSLv2Hello. If none are supported, the array is empty.
		List<String> protocols = new ArrayList<String>();
		for (String protocol : sslSocket.getSupportedProtocols()) {
			if (protocol.startsWith("TLSv1"))
				protocols.add(protocol);
		}
		return protocols.toArray(new String[protocols.size()]);
	}

	/**
	 * create the SSLContext used for the SSL Socket.
	 */
	private SSLContext getSSLContext() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			UnrecoverableKeyException, KeyManagementException,
			NoSuchProviderException{
		// check if we are running inside WAS:
		// if we do, then try to get certificates from WebSphere certificates 
		// configuration table.
		if (XMPPConfigRdr.isRunningInsideWAS()) {
			// An SSLException from the WebSphere lookup is logged and not rethrown, so control
			// falls through to the file-based stores below.
			try {
			return getWebShperesslContext();
			} catch (SSLException e) {
				logger.logp(Level.SEVERE, "TLS", "getSSLContext", e.getMessage(), e);
				// if we fail, we should read the propery file ...

				logger.logp(Level.SEVERE, "TLS", "getSSLContext", "failed getting WAS SSL context. trying XMPP properties file");			
			}
		}

		SSLContext sslContext;
		// SSLRepertoire supplies the protocol, provider names, store types, store files and
		// passwords used below.
		SSLRepertoire sslCert = SSLRepertoire.createSSLRepertoire();
		sslContext = SSLContext.getInstance(sslCert.getProtocol(), sslCert
				.getContextProvider());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(sslCert
				.getKeyManagerName(), sslCert.getContextProvider());
		KeyStore keyStore = KeyStore.getInstance(sslCert.getKeyStoreType(),
				sslCert.getKeyStoreProvider());
		FileInputStream fileKeyStore = new FileInputStream(sslCert
				.getKeyStoreFile());
		// The file is closed in finally even when load throws. A null password is passed through
		// to load as null.
		try {
			keyStore.load(fileKeyStore, sslCert.getKeyStorePassword() == null ? null
					: sslCert.getKeyStorePassword().toCharArray());
		} finally {
			fileKeyStore.close();
		}
		// Key entries are recovered with the same password that was used to load the key store.
		kmf.init(keyStore, sslCert.getKeyStorePassword() == null ? null
				: sslCert.getKeyStorePassword().toCharArray());
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, "TLS", "getSSLContext",
					"getOurSSLContext", "initiated KeyStore");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(sslCert
				.getTrustManagerName(), sslCert.getContextProvider());
		KeyStore trustStore = KeyStore.getInstance(sslCert.getTrustStoreType(),
				sslCert.getTrustStoreProvider());
		FileInputStream trustKeyStore = new FileInputStream(sslCert.getTrustStoreFile());
		try {
			trustStore.load(trustKeyStore, sslCert.getTrustStorePassword() == null ? null
					: sslCert.getTrustStorePassword().toCharArray());
		} finally {
			trustKeyStore.close();
		}
		tmf.init(trustStore);
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, "TLS", "getSSLContext",
					"getOurSSLContext", "initiated TrustStore");
		logger.logp(Level.INFO, "TLS", "getSSLContext",
				"getOurSSLContext KeyStore and trust Store are initialized."
				);
		// A null SecureRandom makes SSLContext use its default source of randomness.
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, "TLS", "getSSLContext",
					"getOurSSLContext", "initiated sslContext");
		return sslContext;
	}

	/**
	 * catching the behavior when a user changes the configuration of the 
	 * SSL certificates.
	 * 
	 */
	class MyWASSSLConfigLstner implements SSLConfigChangeListener{
		/**
		 * Only logs a warning; no SSL context is rebuilt here.
		 */
		public void stateChanged(SSLConfigChangeEvent arg0) {
			TLS.logger.logp(Level.WARNING, "TLS", "MyWASSSLConfigLstner",
					"warn.ssl.config");			
		}
	}

	/**
	 * get an SSLContext from a WebSphere SSL configuration, falling back to
	 * the default configuration name.
	 *  
	 * @return the SSLContext of the found configuration.
	 * @throws SSLException if no configuration is found.
	 */
	private SSLContext getWebShperesslContext() throws SSLException {
		// Uses WAS_SSL_CONFIG_NAME if it is set and exists; otherwise it tries
		// NodeDefaultSSLSettings, and throws SSLException if that does not exist either.
		Map conParams = null;
		String wasSSLConfigName = XMPPConfigRdr.getInstance()
				.getProperties().getProperty("WAS_SSL_CONFIG_NAME");
		boolean bFound = false;

		JSSEHelper jSSEhlpr = JSSEHelper.getInstance();
		// verify that the configuration name we want exists...
		if (wasSSLConfigName!=null)
			bFound = jSSEhlpr.doesSSLConfigExist(wasSSLConfigName);
		if (bFound == false) {
			if (logger.isLoggable(Level.FINE))
				logger
						.logp(
								Level.FINE,
								"TLS",
								"getWebShperesslContext",
								"TLS#getWebShperesslContext couldn't find SSL config:"
										+ wasSSLConfigName
										+ " trying default name:NodeDefaultSSLSettings");
			wasSSLConfigName = "NodeDefaultSSLSettings";
			bFound = jSSEhlpr.doesSSLConfigExist(wasSSLConfigName);
			if (!bFound)
				throw new SSLException(
						"couldn't find WAS6.1 SSL configuration alias");
		}
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, "TLS", "getWebShperesslContext",
					"TLS#getWebShperesslContext found SSL config:"
							+ wasSSLConfigName + " trying to get SSLContext");

		// An empty connection-info map is passed, so the context is built only from the properties
		// of the chosen configuration.
		SSLContext context = jSSEhlpr.getSSLContext(new HashMap(2), jSSEhlpr
				.getProperties(wasSSLConfigName));

		logger.exiting("TLS", "getWebShperesslContext", context);
		return context;
	}



	/**
	 * The stream element is left open with no end element, because an XMPP stream stays open for
	 * the session. The from attribute is the local host name.
	 */
	private void sendOpeningStream(String toAddress) throws SAXException {
		logger.entering("TLS", "sendOpeningStream");
		XMLWriter writer = connOut.getWriter();
		writer.writeStartElement("stream:stream");
		writer.writeAttribute("xmlns", "jabber:server");
		writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
		writer.writeAttribute("to", toAddress);
		writer.writeAttribute("from", connOut.getSocket().getLocalAddress()
				.getHostName());
		writer.writeAttribute("version", "1.0");
		writer.writeCharacters("");
		writer.flush(); /* open a new stream */
		// the response is read back by the next step
	}

	/**
	 * Flushed immediately so the peer receives the request before isProceedArrived starts blocking
	 * on the reply.
	 */
	private void sendStrtTLSString(String toDomain) throws SAXException {
		logger.entering("TLS", "sendStrtTLSString");
		XMLWriter writer = connOut.getWriter();
		writer.writeStartElement("starttls");
		writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-tls");
		writer.writeEndElement();
		writer.flush();
	}

	/**
	 * Opening new XMPP Stream after TLS was successfully established.
	 * 
	 */
	private void initNewStreamAfterTls(String inetAdrs) throws SAXException {
		logger.entering("TLS", "initNewStreamAfterTls");
		XMLWriter writer = connOut.getWriter();
		writer.writeStartElement("stream:stream");
		writer.writeAttribute("xmlns", "jabber:server");
		writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
		// Unlike the first header, from here is the connection's own domain, and the header is
		// written over the upgraded socket.
		writer.writeAttribute("from", connOut.getFromDomain());
		writer.writeAttribute("to", m_toDomain);
		writer.writeAttribute("version", "1.0");
		writer.writeCharacters("");
		writer.flush(); /* open a new stream */
	}

	/**
	 * reports whether the TLS negotiation is currently running.
	 * 
	 */
	@Override
	public boolean isAlreadyStarted() {  
		return this._startedToWork ;
	}

	@Override
	public void connInEst() {
		logger.entering("TLS", "connInEst");
		// The base implementation in XMPPState does nothing, so this call adds only the entry and
		// exit logging.
		super.connInEst();
		logger.exiting("TLSTest", "connInEst");		
	}

}
