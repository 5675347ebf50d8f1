/*
 * Runs the receiving side of an XMPP STARTTLS negotiation on an accepted connection.
 * performHandshake writes an opening stream that lists starttls as required, reads the peer's
 * starttls and answers with proceed. It then wraps the plain socket in an SSLSocket acting as the
 * TLS server and blocks on a lock condition until handshakeCompleted signals or the wait gives up.
 * On success the connection switches to the SSL socket, reads the peer's new stream header and
 * offers SASL EXTERNAL; on failure it sends a TLS failure, closes the stream and disconnects.
 */
package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class TLSHandlerIn extends TLSHandler
                          implements
                            HandshakeCompletedListener {

  private static String className = TLSHandlerIn.class.getName();
  private static Logger logger = Logger.getLogger(className,
                                                  LoggerMultiLangUtil.getRsrcBundleName(TLSHandlerIn.class));

  private ConnectionIn incomingConnection;
  /**
   * The local host name of the accepted socket, sent as the from attribute of both stream headers.
   */
  private String fromDomain;
  private String toDomain; // opposite side domain

  /**
   * startedToWork is true from the start of performHandshake until handshakeCompleted clears it,
   * and the wait loop keys off it. handshakeSuccessful becomes true only in the callback, so a
   * timeout leaves it false.
   */
  private boolean startedToWork = false;
  private boolean handshakeSuccessful = false;
  /**
   * Guards both flags; the condition lets the handshake callback wake the thread waiting in
   * performHandshake.
   */
  private final Lock lock = new ReentrantLock();
  private final Condition tlsHandshakeComplete = lock.newCondition();

  /**
   * getHostName may trigger a reverse name lookup of the local address during construction.
   */
  public TLSHandlerIn(ConnectionIn incomingConnection) {
    this.incomingConnection = incomingConnection;
    this.fromDomain = this.incomingConnection.getSocket().getLocalAddress().getHostName();
  }

  /**
   * Called by JSSE when the handshake finishes, possibly on another thread. Both flags are updated
   * under the lock, so the waiter, which can only reacquire the lock after unlock, sees
   * startedToWork false and handshakeSuccessful true together.
   */
  public void handshakeCompleted(HandshakeCompletedEvent e) {
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "handshakeCompleted");
    }

    lock.lock();
    try {
      startedToWork = false;
      tlsHandshakeComplete.signal();
      this.handshakeSuccessful = true;
    } finally {
      lock.unlock();
    }

    logger.logp(Level.INFO, className, "handshakeCompleted", "info.sslhandshake.completed");

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "handshakeCompleted");
    }

  }

  /**
   * Layers TLS over the already connected plain socket using an inbound context. The autoClose
   * argument true means that closing the SSL socket also closes the plain socket. Any exception is
   * logged and null is returned.
   */
  private SSLSocket createSSLSocket() {
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "createSSLSocket");
    }

    SSLSocket result = null;

    try {
      Socket plainSocket = this.incomingConnection.getSocket();
      String host = plainSocket.getInetAddress().getHostName();
      int port = plainSocket.getPort();
      SSLContext context = getSSLContext(true);
      SSLSocketFactory factory = context.getSocketFactory();
      result = (SSLSocket) factory.createSocket(plainSocket, host, port, true);
    } catch (Exception e) {
      logger.logp(Level.SEVERE, className, "createSSLSocket", "error.sslhandshake.failed", e);
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "createSSLSocket", result);
    }

    return result;

  }

  /**
   * Returns true only when the JSSE callback reported a completed handshake. Every exception is
   * logged and swallowed, so a false return is the only sign of failure. The connection is marked
   * not secure before negotiation begins.
   */
  public boolean performHandshake() throws SAXException {

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "performHandshake");
    }

    try {
      this.startedToWork = true;
      this.handshakeSuccessful = false;
      this.incomingConnection.setSecure(false);

      // 1. Client sends opening stream
      // Server sends opening stream and features tag
      sendOpeningStream();

      // 2. Client sends starttls command
      // Server receives client's starttls command
      boolean supportTls = receiveStartTLS();

      if (supportTls) {
        // 3. Server sends "proceed" tag
        // Client receives "proceed" and starts TLS handshake
        sendProceed();

        SSLSocket sslSocket = createSSLSocket();
        // Acts as the TLS server and requests, but does not demand, a client certificate.
        sslSocket.setUseClientMode(false);
        sslSocket.setNeedClientAuth(false);
        sslSocket.setWantClientAuth(true);
        // The listener is registered before startHandshake so that a completion raised during that
        // call still reaches handshakeCompleted.
        sslSocket.addHandshakeCompletedListener(this);
        // If the callback has already run by the time this returns, startedToWork is false and the
        // wait loop below is skipped.
        sslSocket.startHandshake();

        long start = System.currentTimeMillis();
        long maxTimeToWait = this.getMaximumSSLHandshakeWaitTime();

        lock.lock();
        try {
          // The loop covers spurious wakeups. Each await gives up after maxTimeToWait seconds. The
          // loop ends when the callback has cleared startedToWork, when the thread was interrupted
          // (Thread.interrupted also clears that flag), or when the milliseconds elapsed since
          // start exceed maxTimeToWait.
          while (this.startedToWork) {
            tlsHandshakeComplete.await(maxTimeToWait, TimeUnit.SECONDS);
            if ((this.startedToWork && System.currentTimeMillis() - start > maxTimeToWait)
                || Thread.interrupted()) {
              break;
            }
          }
        } finally {
          lock.unlock();
        }

        logger.logp(Level.INFO, className, "performHandshake", "info.tls.completed", new String[] { this.toDomain });

        // The peer restarts the stream over the encrypted channel, so the new stream exchange
        // follows the switch to the SSL socket.
        if (this.handshakeSuccessful) {
          // Send new stream
          this.incomingConnection.upgrade2SSLSocket(sslSocket);
          this.incomingConnection.setSecure(true);

          // A stream error in reply gives false here and no features are sent, although
          // handshakeSuccessful stays true.
          supportTls = receiveTLSOpeningStream();
          if (supportTls) {
            sendTLSOpeningStream();
          }
        }
        else {
          // This is the timeout or interruption path: a TLS failure element, then one end tag,
          // then a disconnect.
          sendFailure();
          sendEndStream();
          this.incomingConnection.disconnect();
        }

      } else {
        // Also reached when starttls arrives with content or a child instead of closing at once,
        // or when the peer sent a stream error; the result stays false.
        logger.logp(Level.SEVERE, className, "performHandshake", "error.tls.handshake.starttls");
      }
    } catch (Exception e) {
      logger.logp(Level.SEVERE, className, "performHandshake", "error.tls.handshake", e);
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "performHandshake", this.handshakeSuccessful);
    }

    return this.handshakeSuccessful;

  }
  
  /**
   * Reads the peer's new stream header after TLS and skips an optional start-document event. A
   * stream start tag gives true. A stream error is drained and gives false. Any other element
   * throws IllegalStateException. A non-element event gives false.
   */
  private boolean receiveTLSOpeningStream() throws SAXException {
    
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "receiveNewStream");
    }

    boolean result = false;
    
    XMLReader reader = this.incomingConnection.getReader();
    XMLEvent event = reader.nextEvent();
    if (event.isStartDocument()) {
      event = reader.nextEvent();
    }

   
    if (event.isStartElement()) {
      StartElement stanza = (StartElement) event;
      QName name = stanza.getName();
      if (STREAM.equals(name)) {
        result = true;
      } else if (STREAM_ERROR.equals(name)) {
        this.receiveStreamError(reader,stanza);
      } else {
        String element = name.getLocalPart();
        logger.logp(Level.FINER, className, "receiveNewStream", "error.receive.stream.new",
                    new String[] { element });
        throw new IllegalStateException();
      }
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "receiveNewStream", result);
    }

    return result;
  }

  /**
   * Skips non-element events such as whitespace until the first start element. starttls followed
   * directly by its own end tag gives true; a different end tag throws IllegalStateException; any
   * other next event, such as text or a child, gives false. A stream error is drained and gives
   * false, and any other element throws.
   */
  private boolean receiveStartTLS() throws SAXException {

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "receiveStartTLS");
    }

    boolean result = false;
    
    XMLReader reader = this.incomingConnection.getReader();
    XMLEvent event = reader.nextEvent();
    while(!event.isStartElement()) // skip any white space
    {
      event = reader.nextEvent();
    }

    if (event.isStartElement()) {
      StartElement stanza = (StartElement) event;
      QName name = stanza.getName();
      if (STARTTLS.equals(name)) {
        event = reader.nextEvent();
        if (event.isEndElement()) {
          EndElement endElement = (EndElement) event;
          QName endName = endElement.getName();
          if (!STARTTLS.equals(endName)) {
            logger.logp(Level.FINER, className, "receiveStartTLS", "error.starttls.element");
            throw new IllegalStateException();
          }
          result = true;
        }
      } else if (STREAM_ERROR.equals(name)) {
        this.receiveStreamError(reader,stanza);
      } else {
        String element = name.getLocalPart();
        logger.logp(Level.FINER, className, "receiveStartTLS", "error.receive.starttls",
                    new String[] { element });
        throw new IllegalStateException();
      }
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "receiveStartTLS", result);
    }

    return result;
  }

  /**
   * The stream:stream element is left open for the rest of the session; only the features elements
   * are closed here. The id attribute is the same fixed string in both headers.
   */
  private void sendOpeningStream() throws SAXException {

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "sendOpeningStream");
    }

    XMLWriter writer = this.incomingConnection.getWriter();
    writer.writeStartDocument();
    writer.writeStartElement("stream:stream");
    writer.writeAttribute("xmlns", "jabber:server");
    writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
    writer.writeAttribute("from", this.fromDomain);
    writer.writeAttribute("id", "123123123"); //$NON-NLS-1$
    writer.writeAttribute("version", "1.0");
    writer.writeCharacters("");
    writer.writeStartElement("stream:features");
    writer.writeStartElement("starttls");
    writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-tls");
    writer.writeStartElement("required");
    writer.writeEndElement(); // required
    writer.writeEndElement(); // starttls
    writer.writeEndElement(); // stream:features
    writer.flush();

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "sendOpeningStream");
    }
  }
  
  /**
   * Repeats the stream attributes, but the features block now offers only the SASL EXTERNAL
   * mechanism, which relies on credentials from the TLS layer.
   */
  private void sendTLSOpeningStream() throws SAXException {

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "sendOpeningStream");
    }

    XMLWriter writer = this.incomingConnection.getWriter();
    writer.writeStartDocument();
    writer.writeStartElement("stream:stream");
    writer.writeAttribute("xmlns", "jabber:server");
    writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
    writer.writeAttribute("from", this.fromDomain);
    writer.writeAttribute("id", "123123123"); //$NON-NLS-1$
    writer.writeAttribute("version", "1.0");
    writer.writeCharacters("");
    writer.writeStartElement("stream:features");
    
    writer.writeStartElement("mechanisms");
    writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
    writer.writeStartElement("mechanism");
    
    writer.writeCharacters("EXTERNAL");
    writer.writeEndElement(); // mechanism
    writer.writeEndElement(); // mechanisms

    
    writer.writeEndElement(); // stream:features
    writer.flush();

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "sendOpeningStream");
    }
  }

  /**
   * The flush is needed because the peer waits for proceed before it starts its own TLS handshake,
   * which startHandshake depends on.
   */
  private void sendProceed() throws SAXException {

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "sendProceed");
    }

    XMLWriter writer = this.incomingConnection.getWriter();
    writer.writeStartElement("proceed");
    writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-tls");
    writer.writeEndElement(); // proceed
    writer.flush();

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "sendProceed");
    }

  }
  
  /**
   * Reports in the xmpp-tls namespace that negotiation failed, before the stream is closed.
   */
  private void sendFailure() throws SAXException {

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "sendFailure");
    }

    XMLWriter writer = this.incomingConnection.getWriter();
    writer.writeStartElement("failure");
    writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-tls");
    writer.writeEndElement(); // failure
    writer.flush();

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "sendFailure");
    }

  }
  
  /**
   * Writes a single end tag that closes the innermost open element, which after the features block
   * is the stream:stream opened by sendOpeningStream.
   */
  private void sendEndStream() throws SAXException {

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "sendEndStream");
    }

    XMLWriter writer = this.incomingConnection.getWriter();
    writer.writeEndElement(); // endstream
    writer.flush();

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "sendEndStream");
    }

  }


}
