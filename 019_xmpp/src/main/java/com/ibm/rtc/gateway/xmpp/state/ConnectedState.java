/*
 * Keeps an authenticated server link in its connected state. Outgoing packets are written to the
 * OUT connection's writer by a single-thread executor, while stateEntered blocks reading events
 * from the OUT connection's reader. A stream error element, the closing stream element, a
 * SAXException or a failed write all lead to handleError. handleError flags the error, stops the
 * executor, moves unsent tasks into _stoppedBeforeCompletedTasks and sets the next state to
 * "disconnected". Packets arriving during an error are buffered too, and a later stateEntered
 * calls setup for a fresh executor before resubmitting that buffer.
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;
import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * Represents the <b><li>Connected</b> state
 *
 */
public class ConnectedState extends XMPPState
{
    private static String classname = ConnectedState.class.getName();
    private static final Logger logger = Logger.getLogger(classname, "com.ibm.rtc.gateway.xmpp.state.state");
    protected XMLWriter outWriter;
    protected XMLReader inReader;
    protected String xmppDomain;
    /**
     * A single worker writes packets to outWriter one at a time in submission order. setup
     * replaces it on every entry, and handleError shuts it down.
     */
    protected ExecutorService _singleThreadExecutor;
    /**
     * setup creates this fresh on each entry and handleError sets it. handleXMPPPacket reads it to
     * divert packets into the buffer instead of the executor.
     */
    protected AtomicBoolean errorOccurred;
    /**
     * If error occurred stopped tasks are store here.
     */
    protected ArrayList _stoppedBeforeCompletedTasks = new ArrayList();
    /**
     * Created and started in stateEntered, and handleError stops it by clearing keepPinging.
     */
    protected KeepAlive ka;
	
	
    public ConnectedState(StateManager stateManager, ConnectionIn connIn, ConnectionOut connOut, String xmppDomain)
    {
        super(stateManager, connIn, connOut);
        this.xmppDomain = xmppDomain;
    }
	
    /**
     * Writes one packet to outWriter. On a write failure it calls handleError, which shuts the
     * executor down and buffers every item still queued behind this one, so those wait for the
     * next connection.
     */
    final class SendOutWorkItem implements Runnable
    {
        private final XMPPPacket packet;

        public SendOutWorkItem(XMPPPacket packet)
        {
            this.packet = packet;
        }

        public void run()
        {
            try {
                packet.writeToStream(outWriter);
            } catch (Exception e)
            {
                logger.logp(Level.SEVERE, "ConnectedState", "SendOutWorkItem", e.getLocalizedMessage(), e);
                handleError();
                logger.logp(Level.SEVERE, "ConnectedState", "SendOutWorkItem", ParserHelper.logElement(packet));
            }
        }
    }
	
	
    public void handleError()
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering("ConnectedState", "handleError");
        }
        errorOccurred.set(true);
        // shutdownNow runs first so queued items come back in stoppedTasks instead of running.
        // Inserting them at index 0 puts them ahead of packets already buffered by addTask.
        // Example: buffer [C], queue [A, B] gives [A, B, C], keeping submission order.
        List stoppedTasks = _singleThreadExecutor.shutdownNow();
        // Uses the same lock as addTask, so buffering and this merge do not interleave.
        synchronized(this)
        {
            if (_stoppedBeforeCompletedTasks == null)
            {
                _stoppedBeforeCompletedTasks = new ArrayList();
            }
            _stoppedBeforeCompletedTasks.addAll(0, stoppedTasks);
        }

        setNextState();

        // ka is null if an error is handled before stateEntered has created the KeepAlive.
        if(ka!=null) ka.keepPinging.set(false);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting("ConnectedState", "handleError");
        }
    }


    /**
     * Subclasses can override this to pick another target. Here every error path and every end of
     * stateEntered leads to "disconnected".
     */
    protected void setNextState() {
        stateManager.setNextState("disconnected");
    }


    public void handleIncomingError()
    {
    }
	
    /**
     * Process all buffered tasks, i.e. packets stopped before they were sent.
     */
    protected void processAllBufferedRequests()
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(classname, "processAllBufferedRequests");
        }
        // Null means nothing has been buffered since the last resubmission.
        if (_stoppedBeforeCompletedTasks == null)
        {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(classname, "processAllBufferedRequests");
            }
            return;
        }
		
        // Runs after setup, so each item goes to the new, running executor in list order, oldest
        // first as handleError arranged.
        for (int i = 0; i < _stoppedBeforeCompletedTasks.size(); i++)
        {
            // resubmit buffered packet from errors
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Processing stopped before completed tasks.");
            }
            // The cast holds because addTask and handleError only ever put SendOutWorkItem objects
            // in this list.
            SendOutWorkItem item = (SendOutWorkItem) _stoppedBeforeCompletedTasks.get(i);
            _singleThreadExecutor.execute(item);
        }
        // buffer has been resubmitted
        _stoppedBeforeCompletedTasks = null;
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(classname, "processAllBufferedRequests");
        }
    }

    /**
     * Write packet to OUT connection.
     * @param packet			to be send
     */
    public void handleXMPPPacket(XMPPPacket packet)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering("ConnectedState", "handleXMPPPacket", ParserHelper.logElement(packet));
        }

        try {
            // While an error is flagged or the executor is shut down, the packet is buffered.
            // processAllBufferedRequests resends it on the next entry.
            if(!errorOccurred.get())
            {
                SendOutWorkItem item = new SendOutWorkItem(packet);
                if(!_singleThreadExecutor.isShutdown())
                    _singleThreadExecutor.execute(item);
                else
                    addTask(packet);
            } else {
                addTask(packet);
            }
        } catch (Exception e)
        {
            logger.logp(Level.SEVERE, "ConnectedState", "handleXMPPPacket", e.getMessage(), e);
            // Reached if submission itself throws, e.g. a RejectedExecutionException when the
            // executor shuts down between the isShutdown check and execute. The packet is then
            // buffered after the error handling.
            handleError();
            addTask(packet);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting("ConnectedState", "handleXMPPPacket");
        }

    }

    /**
     *  called when the state is entered.
     *  Read the incoming XMPP packets.
     */
    public void stateEntered()
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering("ConnectedState", "stateEntered");
        }
        // setup must come first because resubmitting the buffer needs the new executor and a
        // cleared error flag.
        setup();
        processAllBufferedRequests();
		
        // The first of the StateManager's from-domains is the KeepAlive sender; an empty list
        // throws IndexOutOfBoundsException here.
        String fromDomain = stateManager.getFromDomains().get(0);
        ka = new KeepAlive(fromDomain, xmppDomain, this);
        ka.start();
		
        XMLReader reader = connOut.getReader();
        XMLEvent nxtEvnt;
        StartElement strtElmnt;
        EndElement endElmnt;
        try
        {
            // Loops while the OUT reader reports more events. Only the two element cases below
            // change state; all other events are just traced.
            while ( reader.hasNext() )
            {
                nxtEvnt = reader.nextEvent();
                if ( nxtEvnt.isStartElement() )
                {
                    strtElmnt = (StartElement) nxtEvnt;
                    if (strtElmnt.getName().equals( XMPPError.QNAME ) )
                    {
                        // Stream error from the remote server: record it and stop sending.
                        XMPPError error = new XMPPError();
                        error.readFromStream(strtElmnt, reader);
                        logger.log(Level.INFO, ParserHelper.logElement(error));
                        // The remote server's error detail is stored before handleError, so the
                        // later closing-stream check sees a condition already set and keeps it.
                        stateManager.setErrorCondition(error.getErrorDetail());
                        handleError();
                    } else {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER, strtElmnt.getName().toString());
                        }
                    }
                } else if ( nxtEvnt.isEndElement() )
                {
                    endElmnt = (EndElement) nxtEvnt;
                    if (endElmnt.getName().equals( XMPPStream.QNAME ) )
                    {
                        logger.log(Level.INFO, "Stream closed");
                        // A stream closed without a recorded condition is reported as
                        // "connection-timeout". A condition already set, for example by a stream
                        // error, is kept.
                        if (stateManager.getErrorCondition() == null)
                        {
                            stateManager.setErrorCondition("connection-timeout");
                        }
                        handleError();
                    } else {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER, endElmnt.getName().toString());
                        }
                    }
                } else
                {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "ConnectedState", nxtEvnt.getClass().getName());
                        logger.log(Level.FINER, "ConnectedState", nxtEvnt.toString());
                    }
                }
            }
        } catch (SAXException e)
        {
            logger.log(Level.SEVERE, e.getLocalizedMessage());
            if(logger.isLoggable(Level.FINEST))
                logger.log(Level.FINER, e.getLocalizedMessage(), e);
            handleError();
        }
        finally{
            // However the loop ended, handleError runs unless it already has. setNextState is then
            // called again, so the next state is "disconnected" even when the reader simply ran
            // out of events.
            if(!errorOccurred.get())
                handleError();
            setNextState();
        }
    }

    /**
     * Called when the IN connection is established.
     */
    public void connInEst()
    {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(classname, "connInEst");
        }
    }

    /**
     * Add task to buffered tasks.
     *
     * @param xmppPacket            to be send
     */
    public void addTask(XMPPPacket xmppPacket)
    {
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, classname, "addTask", ParserHelper.logElement(xmppPacket));
        }
        // Takes the same lock as handleError's merge. Recreates the list after
        // processAllBufferedRequests has set it to null.
        synchronized(this)
        {
            if (_stoppedBeforeCompletedTasks == null)
            {
                _stoppedBeforeCompletedTasks = new ArrayList();
            }
            // Wrapping the packet now lets processAllBufferedRequests hand the item straight to
            // the executor.
            _stoppedBeforeCompletedTasks.add(new SendOutWorkItem(xmppPacket));
        }
    }
    
    
    /**
     * Replaces the error flag and executor on every entry. Takes the current OUT and IN connection
     * instances from the StateManager rather than the constructor's, and reports the domain as up.
     */
    protected void setup() {
        errorOccurred = new AtomicBoolean(false);
        _singleThreadExecutor = Executors.newSingleThreadExecutor();

        connOut = stateManager.getOutConnectionInstance();
        connOut.setSoTimeout(0);
        // SendOutWorkItem writes to this writer, so it must be fetched from the new OUT connection
        // before resubmitted packets run.
        outWriter = connOut.getWriter();

        connIn = stateManager.getInConnectionInstance();

        stateManager.connIsUp(xmppDomain);
        
    }
}
