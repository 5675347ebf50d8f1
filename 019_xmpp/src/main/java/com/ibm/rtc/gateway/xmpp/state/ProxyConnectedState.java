/*
 * Runs a connected state that writes its own stream header and the local application server, then
 * flushes packets that were queued while the stream was not ready, then reads the peer until its
 * document ends. The streamReady flag decides where handleXMPPPacket sends a packet: the task
 * queue before the stream is ready, and the parent's handler after it. The flag returns to false
 * whenever stateEntered exits.
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.AppServer;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;
import com.ibm.rtc.gateway.xmpp.util.WASConfigServiceUtility;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyConnectedState extends ConnectedState {

	private static final String _className = ProxyConnectedState.class.getName();
    private static final Logger _logger = Logger.getLogger(_className);

	// tracks if connection is setup and ready to start processing buffered requests
	private final AtomicBoolean streamReady = new AtomicBoolean(false);
	/**
	 * Null when the config utility finds no local server; in that case nothing is written and the
	 * writer is not flushed here.
	 */
	private AppServer localAppServer;
   
    private java.util.concurrent.locks.Lock lock = new ReentrantLock();
    private java.util.concurrent.locks.Condition condition = lock.newCondition();
    

    public ProxyConnectedState(StateManager stateManager, ConnectionIn connIn, ConnectionOut connOut, String myDomain)
    {
    	super(stateManager, connIn, connOut, myDomain);
    }

    @Override
    public void stateEntered()
    {
    	if (_logger.isLoggable(Level.FINER))
    	{
    		_logger.entering(_className, "stateEntered");
    	}
    	
        // The parent's setup runs before any header is written.
        setup();
        
        XMLWriter writer = connOut.getWriter();
        XMLReader reader = connOut.getReader();

        try
        {
        	writer.writeStartDocument();; // initial "<?xml..."
        	writer.writeStartElement("http://etherx.jabber.org/streams", "stream");
        	writer.writeDefaultNamespace("jabber:server");
        	writer.writeAttribute("id", "proxy");
        	writer.writeCharacters("");
        	
        	localAppServer = WASConfigServiceUtility.getInstance().getLocalAppServer();
        	if(localAppServer != null)
        	{
        		localAppServer.writeToStream(writer);
        		writer.flush();
        	}
        	
        	// The flag is set before the buffer is drained so that packets arriving during the
        	// drain go straight to the parent instead of joining the queue.
        	streamReady.set(true);
        	processAllBufferedRequests();
    
        	// Blocks on the peer's events; only end-of-document triggers handleError, and every
        	// other event is discarded.
        	while (reader.hasNext())
        	{
        		XMLEvent event = reader.nextEvent();
        		if (event.isEndDocument())
        		{
        			handleError();
        		}
        	}
        	
        } catch (Exception e){
        	// Any failure while writing or reading is logged and then handled as a connection
        	// error.
        	_logger.log(Level.SEVERE, e.getMessage(), e);
        	handleError();
        }
        finally
        {
	     	// Resetting the flag in finally makes later packets queue again, whether the loop
	     	// ended normally or with an exception.
	     	streamReady.set(false);
        }
        
        if (_logger.isLoggable(Level.FINER))
    	{
    		_logger.exiting(_className, "stateEntered");
    	}
    }

    /**
	 * @category override ConnectedState
	 * @see com.ibm.rtc.gateway.xmpp.state.ConnectedState#handleXMPPPacket(com.ibm.rtc.gateway.xmpp.packet.XMPPPacket)
	 */
	@Override
	public void handleXMPPPacket(XMPPPacket xmppPacket) {
		// Before stateEntered sets the flag, and after it exits, packets are queued through
		// addTask rather than sent.
		if(streamReady.get())
		{
			super.handleXMPPPacket(xmppPacket);
		}
		else
		{
			addTask(xmppPacket);
		}
	}

	/**
	 * @category override ConnectedState
	 * @see com.ibm.rtc.gateway.xmpp.state.ConnectedState#handleError()
	 */
	@Override
	public void handleError() {
		super.handleError();
	}
}
