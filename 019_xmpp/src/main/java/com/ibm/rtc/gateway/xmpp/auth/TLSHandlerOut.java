/*
 * Runs the outgoing side of XMPP server-to-server STARTTLS negotiation on a ConnectionOut. It
 * writes a stream header, reads the peer's header and features, sends starttls, waits for proceed,
 * then wraps the connection's TCP socket in an SSL socket and reopens the stream over it.
 * performHandshake drives these steps in order, and each receive method pulls events from the
 * connection's reader. A receive method returns false, or throws IllegalStateException, when the
 * peer sends something unexpected. The instance registers itself as the SSL socket's handshake
 * listener, so handshakeCompleted shares startedToWork and handshakeSuccessful with
 * performHandshake through a lock and condition.
 */
package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class TLSHandlerOut extends TLSHandler implements HandshakeCompletedListener {
    private static String className = TLSHandlerOut.class.getName();
    private static Logger logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(TLSHandlerOut.class));
    private ConnectionOut outgoingConnection;
    private String fromDomain;
    private String toDomain;
    /**
     * True while performHandshake is running. handshakeCompleted clears it when the TLS handshake
     * finishes, and performHandshake's finally block clears it again; the wait loop stops once it
     * reads false.
     */
    private boolean startedToWork = false;
    /**
     * Only handshakeCompleted sets this to true, and each performHandshake call resets it first,
     * so the result of performHandshake is true only if the listener fired during that call.
     */
    private boolean handshakeSuccessful = false;
    /**
     * The lock guards the flag updates made by the listener, and the condition lets
     * performHandshake sleep until the listener signals.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition tlsHandshakeComplete = lock.newCondition();
    
    public TLSHandlerOut(ConnectionOut connection) 
    {
        outgoingConnection = connection;
        fromDomain = connection.getFromDomain();
        toDomain = connection.getToDomain();
    }
    
    /* (non-Javadoc)
     * @see javax.net.ssl.HandshakeCompletedListener#handshakeCompleted(javax.net.ssl.HandshakeCompletedEvent)
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "handshakeCompleted");
        }
        // The listener may run on a different thread from performHandshake. Taking the lock means
        // the waiter cannot wake until both flags are updated, so signalling before setting
        // handshakeSuccessful is harmless.
        lock.lock();
        try {
            startedToWork = false;
            tlsHandshakeComplete.signal();
            handshakeSuccessful = true;
        } finally {
            lock.unlock();
        }
        logger.logp(Level.INFO, className, "handshakeCompleted", "info.sslhandshake.completed");
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className, "handshakeCompleted");
        }
    }

    //layers an SSL socket over the existing connection socket; returns null on failure
    private SSLSocket createSSLSocket() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "createSSLSocket");
        }
        SSLSocket sslSocket = null;
        try
        {
        	Socket tcpSocket = outgoingConnection.getSocket();
        	String host = toDomain;
        	int port = tcpSocket.getPort();
            SSLSocketFactory factory = getSSLContext(false).getSocketFactory();
            // The boolean true closes the underlying TCP socket when the SSL socket is closed. The
            // SSL layer uses the target domain as host and the connection's existing port.
            SSLSocket socket = (SSLSocket)factory.createSocket(tcpSocket, host, port, true);
            SSLParameters sslParams = socket.getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(sslParams);
            socket.addHandshakeCompletedListener(this);

            //here we restrict the enabled protocols to force TLS instead of SSL
            List<String> protocols = new ArrayList<String>();
            // Only protocol names starting with "TLS" are kept. For example, enabled {"TLSv1.3",
            // "TLSv1.2", "SSLv2Hello"} becomes {"TLSv1.3", "TLSv1.2"}.
            for (String protocol : socket.getEnabledProtocols()) {
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            final String[] protocolArr = protocols.toArray(new String[protocols.size()]);
            socket.setEnabledProtocols(protocolArr);
            sslSocket = socket;
        }
        catch (Exception e)
        {
            // Any failure is logged and null is returned. The caller checks the result for null
            // before calling startHandshake.
            logger.logp(Level.SEVERE, className, "createSSLSocket", "error.sslhandshake.failed", e);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className, "createSSLSocket", sslSocket);
        }
        return sslSocket;
    }
    
    /**
     *  This method will perform following steps
     *  1. sends out opening stream
     *  2. reads back opening stream
     *  3. reads features and check if for tls offer is there
     *  4. sends starttls
     *  5. reads proceed
     *  6. tcp --> ssl conversion
     *  7. sends out re-opening stream
     */
    public boolean performHandshake() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "performHandshake");
        }
        try
        {
            // Flags are reset for each attempt, and the connection is marked not secure until the
            // listener reports success and the new stream is sent.
            startedToWork = true;
            handshakeSuccessful = false;
            outgoingConnection.setSecure(false);
            // The order matters because each receive step reads the reply to the write just before
            // it. The peer's header and features answer the opening stream, and proceed answers
            // starttls.
            sendOpeningStream();
            if(receiveOpeningStream())
            {
                if(receiveFeatures())
                {
                    sendStartTLS();
                    if(receiveProceed())
                    {
                        SSLSocket sslSocket = createSSLSocket();
                        // The early return still runs the finally block, which clears
                        // startedToWork. The FINER exit log is skipped on this path.
                        if (sslSocket == null) {
                            return false;
                        }
                        // startHandshake blocks for the initial handshake, but the listener
                        // notification can arrive separately. That is why the code waits on the
                        // condition below instead of trusting this call alone.
                        sslSocket.startHandshake();
                        // After this call the connection holds the SSL socket. sendNewStream later
                        // takes its writer from the same connection.
                        outgoingConnection.upgrade2SSLSocket(sslSocket);
                        logger.logp(Level.INFO, className, "performHandshake", "info.tls.completed", new String[]{toDomain});
                        
                        long startTime = System.currentTimeMillis();
                        // The value is passed to await with TimeUnit.SECONDS. The loop condition
                        // compares it with elapsed System.currentTimeMillis differences.
                        long maxWaitTime = getMaximumSSLHandshakeWaitTime();
                        lock.lock();
                        try {
                        	// The flag is checked before every wait, so a listener that already
                        	// fired skips the wait entirely. A spurious or timed-out wake-up
                        	// rechecks the flag. The loop ends when the flag is false, when the
                        	// elapsed-time test fails, or when Thread.interrupted reports an
                        	// interrupt, which also clears the interrupt status.
                        	do {
                        		if (!startedToWork) {
                        			break;
                        		}
                        		tlsHandshakeComplete.await(maxWaitTime, TimeUnit.SECONDS);
                        	} while (((!startedToWork) || ((System.currentTimeMillis() - startTime) <= maxWaitTime)) && (!Thread.interrupted()));
                        } catch (InterruptedException e) {
                            logger.logp(Level.SEVERE, className, "performHandshake", "error.tls.handshake", e);
                        } finally {
                            lock.unlock();
                        }
                        // If the wait ended without the listener firing, nothing is marked secure
                        // and no new stream is sent, so the method returns false.
                        if (handshakeSuccessful) {
                            outgoingConnection.setSecure(true);
                            sendNewStream();
                        }
                    }
                    else
                    {
                        logger.logp(Level.SEVERE, className, "performHandshake", "error.tls.handshake.proceed");
                    }
                }
                else
                {
                    logger.logp(Level.SEVERE, className, "performHandshake", "error.tls.handshake.tlssupported");
                }
            }
            else
            {
                logger.logp(Level.SEVERE, className, "performHandshake", "error.tls.handshake.open");
            }
        }
        catch (IOException e)
        {
            logger.logp(Level.SEVERE, className, "performHandshake", "error.tls.handshake", e);
        }
        finally
        {
            // Runs on every exit, including the early return and any exception, so no stale true
            // value is left behind for a later call or a late listener.
            startedToWork = false;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className, "performHandshake", handshakeSuccessful);
        }
        return handshakeSuccessful;
    }

    private boolean receiveOpeningStream() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "receiveOpeningStream");
        }
        boolean status = false;
        XMLReader reader = outgoingConnection.getReader();
        XMLEvent event = reader.nextEvent();
        // A leading start-document event, such as one for an XML declaration, is skipped so that
        // the next event is the peer's root element.
        if(event.isStartDocument())
        {
            event = reader.nextEvent();
        }
        // Any event other than a start element leaves status false without an error.
        if(event.isStartElement())
        {
            StartElement streamElement = (StartElement)event;
            QName name = streamElement.getName();
            if(STREAM.equals(name))
            {
                status = true;
            }
            else if(STREAM_ERROR.equals(name))
            {
                // A stream error is handed to the inherited receiveStreamError, and status stays
                // false.
                receiveStreamError(reader, streamElement);
            }
            else
            {
                String elementName = name.getLocalPart();
                logger.logp(Level.FINER, className, "receiveOpeningStream", "error.receive.stream.open", new String[]{elementName});
                // The unknown local name is logged at FINER before the throw. This exception is
                // not caught by performHandshake.
                throw new IllegalStateException();
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className, "receiveOpeningStream", status);
        }
        return status;
    }
    
   private boolean receiveFeatures() throws SAXException {
       if (logger.isLoggable(Level.FINER)) {
           logger.entering(className, "receiveFeatures");
       }
       boolean status = false;
       XMLReader reader = outgoingConnection.getReader();
       XMLEvent event = reader.nextEvent();
       if(event.isStartElement())
       {
           StartElement startElement = (StartElement)event;
           QName elementName = startElement.getName();
           if(STREAM_FEATURES.equals(elementName))
           {
               boolean hasEnded = false;
               // Scans every event inside stream:features until its matching end tag. For example,
               // <stream:features><mechanisms>…</mechanisms><starttls/></stream:features> returns
               // true. A starttls element nested at any depth also counts.
               while(!hasEnded)
               {
                   if(reader.hasNext())
                   {
                       event = reader.nextEvent();
                       if(event.isStartElement())
                       {
                           StartElement startElement2 = (StartElement)event;
                           QName elementName2 = startElement2.getName();
                           if(STARTTLS.equals(elementName2))
                           {
                               status = true;
                           }
                       }
                       else if(event.isEndElement())
                       {
                           EndElement endElement = (EndElement)event;
                           QName elementName2 = endElement.getName();
                           if(STREAM_FEATURES.equals(elementName2))
                           {
                               hasEnded = true;
                           }
                       }
                   }
                   else
                   {
                       //defensive program
                       hasEnded = true;
                   }
               }
           }
           else if(STREAM_ERROR.equals(elementName))
           {
               receiveStreamError(reader, startElement);
           }
           else
           {
               String elementName2 = elementName.getLocalPart();
               logger.logp(Level.FINER, className, "receiveFeatures", "error.receive.stream.features", new String[]{elementName2});
               throw new IllegalStateException();
           }
       }
       if (logger.isLoggable(Level.FINER)) {
           logger.exiting(className, "receiveFeatures", status);
       }
       return status;
   }

   private boolean receiveProceed() throws SAXException {
       if (logger.isLoggable(Level.FINER)) {
           logger.entering(className, "receiveProceed");
       }
       boolean status = false;
       XMLReader reader = outgoingConnection.getReader();
       XMLEvent event = reader.nextEvent();
       if(event.isStartElement())
       {
           StartElement startElement = (StartElement)event;
           QName elementName = startElement.getName();
           if(PROCEED.equals(elementName))
           {
               // A self-closing <proceed/> produces a start event followed directly by the
               // matching end event, which is the only shape accepted. If the next event is not an
               // end element, such as text, status stays false without a throw.
               event = reader.nextEvent();
               if(event.isEndElement())
               {
                   EndElement endElement = (EndElement)event;
                   QName elementName2 = endElement.getName();
                   if(PROCEED.equals(elementName2))
                   {
                       status = true;
                   }
                   else
                   {
                       // An end tag with a different name is treated as a protocol violation.
                       logger.logp(Level.FINER, className, "receiveProceed", "error.proceed.element");
                       throw new IllegalStateException();
                   }
               }
           }
           else if(STREAM_ERROR.equals(elementName))
           {
               receiveStreamError(reader, startElement);
           }
           else
           {
               String elementName2 = elementName.getLocalPart();
               logger.logp(Level.FINER, className, "receiveProceed", "error.receive.proceed", new String[]{elementName2});
               throw new IllegalStateException();
           }
       }
       if (logger.isLoggable(Level.FINER)) {
           logger.exiting(className, "receiveProceed", status);
       }
       return status;
   }
   
    private void sendNewStream() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "sendNewStream");
        }
        XMLWriter writer = outgoingConnection.getWriter();
        // Writes the same header as sendOpeningStream, but it runs only after the TLS upgrade, so
        // it opens a fresh stream on the encrypted connection.
        writer.writeStartElement("stream:stream");
        writer.writeAttribute("xmlns", "jabber:server");
        writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
        writer.writeAttribute("from", fromDomain);
        writer.writeAttribute("to", toDomain);
        writer.writeAttribute("version", "1.0");
        writer.writeCharacters("");
        // No end element is written, so stream:stream stays open for the rest of the session. The
        // flush pushes the header out to the peer right away.
        writer.flush();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className, "sendNewStream");
        }
    }

    private void sendOpeningStream() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "sendOpeningStream");
        }
        //here we use a writer
        //               <stream:stream xmlns='jabber:server'
        //               xmlns:stream='http://etherx.jabber.org/streams'
        //               from='{fromDomain}'
        //               to='{toDomain}'
        //               version='1.0'>
        XMLWriter writer = outgoingConnection.getWriter();
        writer.writeStartElement("stream:stream");
        writer.writeAttribute("xmlns", "jabber:server");
        writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
        writer.writeAttribute("from", fromDomain);
        writer.writeAttribute("to", toDomain);
        writer.writeAttribute("version", "1.0");
        writer.writeCharacters("");
        // The peer's header and features are read only after this flush, so without it the next
        // reader call could wait on a header the peer never received.
        writer.flush();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className, "sendOpeningStream");
        }
    }
    
    private void sendStartTLS() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "sendStartTLS");
        }
        //here we use a writer
        //<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>
        XMLWriter writer = outgoingConnection.getWriter();
        writer.writeStartElement("starttls");
        writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-tls");
        // The starttls element has no content and is closed at once. The flush makes sure it goes
        // out before receiveProceed reads.
        writer.writeEndElement();
        writer.flush();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className, "sendStartTLS");
        }
    }
}
