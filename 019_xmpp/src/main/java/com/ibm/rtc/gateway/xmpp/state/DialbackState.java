/*
 * Runs the originating side of server dialback over the outbound connection. On entry it opens an
 * XML stream and reads the peer's stream header to capture its id. Then, for each domain the state
 * manager lists, it sends a db:result key and reads the verdict. The verdict reader records
 * failures as an error condition on the state manager, and stateEntered chooses "connected" or
 * "disconnected" from that condition. The writer and reader fields are set only inside
 * stateEntered, so the helper methods depend on its order of calls; packets arriving in this state
 * are only logged.
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.xmpp.auth.DialbackSessionUtil;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;
import com.ibm.rtc.gateway.xmpp.util.StAXHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Attribute;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;

import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 *  Represents the <b><li>Dialback</b> state
 */
public class DialbackState extends XMPPState
{
    private static String _className = DialbackState.class.getName().intern();
    /**
     * The logger is tied to a resource bundle, so message keys such as "warn.s2s.stillrunning" are
     * looked up there.
     */
    private static final Logger _logger = Logger.getLogger(_className, "com.ibm.rtc.gateway.xmpp.state.state");

    /**
     * Overwritten on each pass of the domain loop in stateEntered, so dbSendSecretKey_3 always
     * uses the domain currently being verified.
     */
    protected String fromDomain;
    protected String toDomain;
    private XMLWriter writerOut;
    private XMLReader readerOut;
    /**
     * Stream id taken from the peer's stream header by dbReadRespStream_2 and fed into key
     * generation; it stays null if the reader runs out before a non-empty id arrives.
     */
    private String dbServerId;

    public DialbackState(StateManager stateManager, ConnectionIn connIn, ConnectionOut connOut, String fromDomain, String toDomain)
    {
        super(stateManager, connIn, connOut);
        this.connOut = connOut;
        this.connIn = connIn;
        this.fromDomain = fromDomain;
        this.toDomain = toDomain;
    }

    final Lock lock = new ReentrantLock();
    final Condition dialbackComplete = lock.newCondition();
    boolean isDialbackComplete = false;

    /**
     * Packets are not sent in this state; only a warning is logged.
     */
    public void handleXMPPPacket(XMPPPacket XMPPPacket)
    {
        _logger.logp(Level.WARNING, "DialbackState", "handleXMPPPacket", "warn.s2s.stillrunning");
    }

    /**
     * called when the state is entered.
     * - starts dialback with the destination server
     */
    public void stateEntered()
    {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering("DialbackState", "stateEntered");
        }
        try{
            if(_logger.isLoggable(Level.FINE)) {
                _logger.logp(Level.FINE, "DialbackState", "stateEntered", "info.db.started");
            }
            connOut.setSoTimeout(0);
            writerOut = connOut.getWriter();
            // The stream header must go out before the response is read, because
            // dbReadRespStream_2 keeps reading until the peer's own stream element with an id
            // shows up.
            dbSendInitStream_1();
            readerOut = connOut.getReader();
            dbReadRespStream_2();
            String key;
            // One key is sent and one verdict read per domain before the next domain starts. With
            // domains A and B: A is verified and the next state becomes "connected"; if B then
            // fails, it becomes "disconnected" and the loop stops, so the last write wins. An
            // empty domain list sets no next state here.
            for(Iterator<String> i = stateManager.getFromDomains().iterator(); i.hasNext();)
            {
                fromDomain = i.next();
                // The key is derived from the peer's stream id, the target domain, the current
                // source domain and the shared secret, so it differs for each source domain.
                key = DialbackSessionUtil.generateKey(dbServerId, toDomain, fromDomain, DialbackSessionUtil.SECRET_KEY);
                if(_logger.isLoggable(Level.FINE)) {
                    _logger.logp(Level.FINE, "DialbackState", "stateEntered", "Generated key: ", key);
                }
		dbSendSecretKey_3(key);
                receiveResult();
                // Any condition set during receiveResult ends the loop, whether from an invalid
                // result, a stream error or the stream closing.
                if(stateManager.getErrorCondition() != null)
                {
                    stateManager.setNextState("disconnected");
                    break;
                }
                stateManager.setNextState("connected");
            }
        }catch(Exception e)
        {
            // Any exception, including SAXException from the writer or reader, is logged and leads
            // to "disconnected".
            _logger.log(Level.SEVERE, e.getLocalizedMessage());
            stateManager.setNextState("disconnected");
        }
        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(_className, "stateEntered");
        }
    }

    /**
     * If this server has initiated the OUT connection
     * it sends the secret key over the OUT connection.
     * @param key
     * @throws SAXException
     */
    private void dbSendSecretKey_3(String key) throws SAXException
    {
        if(_logger.isLoggable(Level.FINER)) {
            _logger.entering(_className, "dbSendSecretKey_3", key);
        }
        // The db prefix relies on the xmlns:db declaration written on the stream header by
        // dbSendInitStream_1.
        writerOut.writeStartElement("db:result");
        writerOut.writeAttribute("to", toDomain);
        writerOut.writeAttribute("from", fromDomain);
        writerOut.writeCharacters(key);
        writerOut.writeEndElement();
        // Flushed so the peer receives the key before receiveResult starts waiting for the
        // verdict.
        writerOut.flush();
        if(_logger.isLoggable(Level.FINER)) {
            _logger.exiting(_className, "dbSendSecretKey_3");
        }
    }

    /**
     * If this server has initiated the OUT connection
     * it has to start the xml stream with the destination server.
     * @throws SAXException
     */
    private void dbSendInitStream_1() throws SAXException
    {
        if(_logger.isLoggable(Level.FINER)) {
            _logger.entering(_className, "dbSendInitStream_1");
        }
        // No matching end element is written here; the stream element stays open for the rest of
        // the session.
        writerOut.writeStartElement("stream:stream");
        writerOut.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
        writerOut.writeAttribute("xmlns", "jabber:server");
        writerOut.writeAttribute("xmlns:db", "jabber:server:dialback");
        writerOut.writeCharacters("");
        writerOut.flush();
        if(_logger.isLoggable(Level.FINER)) {
            _logger.exiting(_className, "dbSendInitStream_1");
        }
    }

    /**
     * If this server has initiated the OUT connection
     * it has to read the response stream (stream:stream)
     * and has to obtain the dbServerId from the destination server.
     * @throws SAXException
     */
    private void dbReadRespStream_2() throws SAXException {
        if(_logger.isLoggable(Level.FINER)) {
            _logger.entering("DialbackState", "dbReadRespStream_2");
        }
        StartElement strtElmnt;
        // Events are skipped until a stream element with a non-empty id is found; a header without
        // an id keeps the search going. If the reader is exhausted first, the method returns
        // without setting dbServerId.
        while(readerOut.hasNext())
        {
            strtElmnt = StAXHelper.forwardToTag("stream", "stream", readerOut);
            if(strtElmnt != null)
            {
                String serverId = StAXHelper.getAttribute(strtElmnt, "id");
                if(serverId != null && serverId.length() > 0)
                {
                    dbServerId = serverId;
                    if(_logger.isLoggable(Level.FINER)) {
                        _logger.exiting(_className, "dbReadRespStream_2");
                    }
                    return;
                }
            }
        }
    }

    /**
     * Read the dialback result; a result that is not type=valid sets an error condition.
     * @throws SAXException
     */
    protected void receiveResult() throws SAXException
    {
        if(_logger.isLoggable(Level.FINER)) {
            _logger.entering(_className, "receiveResult");
        }
        // The same outbound reader and writer used by the earlier steps.
        XMLReader reader = connOut.getReader();
        XMLWriter writer = connOut.getWriter();
        boolean isDone = false;
        XMLEvent nxtEvnt;
        StartElement strtElmnt;
        EndElement endElmnt;
        // The loop ends on a dialback result, on the end of the peer's stream, or when the reader
        // has no more events.
        while(reader.hasNext() && !isDone)
        {	
            nxtEvnt = reader.nextEvent();
            if ( nxtEvnt.isStartElement() )
            {
                strtElmnt = (StartElement) nxtEvnt;
                if(_logger.isLoggable(Level.FINER)) {
                    _logger.log(Level.FINER, strtElmnt.toString());
                }
                // Matched by namespace URI and local name, so the prefix the peer uses does not
                // matter. Only type="valid" passes; a missing type or any other value, such as
                // "invalid", records "remote-connection-failed".
                if(strtElmnt.getName().equals(new QName("jabber:server:dialback", "result"))) {
                    Attribute attValid = strtElmnt.getAttributeByName(new QName("", "type"));
                    boolean isValid = attValid != null && attValid.getValue().equals("valid");
                    if (!isValid)
                    {
                        if(_logger.isLoggable(Level.FINER)) {
                            _logger.log(Level.FINER, "Invalid Result");
                        }
                        stateManager.setErrorCondition("remote-connection-failed");
                    }
                    // Events are consumed up to the matching end of the result, so the next
                    // domain's read starts after this element.
                    XMLEvent event = reader.nextEvent();
                    while(!(event.isEndElement() && ((EndElement)event).getName().equals(new QName("jabber:server:dialback", "result"))))
                        event = reader.nextEvent();
                    return;
                }
                else if(strtElmnt.getName().equals(XMPPError.QNAME)) {
                    XMPPError error = new XMPPError();
                    error.readFromStream(strtElmnt, reader);
                    _logger.log(Level.SEVERE, error.getErrorDetail());
                    stateManager.setErrorCondition(error.getErrorDetail());
                }
            }
            else if ( nxtEvnt.isEndElement() )
            {
                endElmnt = (EndElement) nxtEvnt;
                if(_logger.isLoggable(Level.FINER)) {
                    _logger.log(Level.FINER, endElmnt.getName().toString());
                }
                if (endElmnt.getName().equals( new QName( "http://etherx.jabber.org/streams", "stream" ) ) )
                {
                    // The peer closed its stream, so the element left open on the outbound writer
                    // is closed too, and the attempt is marked as failed.
                    writer.writeEndElement();
                    stateManager.setErrorCondition("remote-connection-failed");
                    isDone = true;
                }
            }
        }
        if(_logger.isLoggable(Level.FINER)) {
            _logger.exiting(_className, "receiveResult");
        }
    }
}
