package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;
import com.ibm.rtc.gateway.xmpp.util.XMPPConfigRdr;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Represents the <b><li>Disconnected</b> state
 */
public class DisconnectedState extends XMPPState
{
    private static String _className = DisconnectedState.class.getName();
    private final static Logger logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(DisconnectedState.class));
    protected String xmppDomain;
    /**
     * This holds the time of the last successful connect, not the last attempt. 0 means no connect
     * has happened yet.
     */
    private long _lastConnectionAttempt = 0; //this is used to brief wait between reconnects to a server that previously caused a problem		
    private final int _minutes2WaitBetweenReconnect = 1; //wait at least this many minutes between reconnects.
    private int _maxMinutesBetweenReconnect = 10;
    public DisconnectedState(StateManager stateManager, ConnectionIn connIn, ConnectionOut connOut, String xmppDomain)
    {
        super(stateManager, connIn, connOut);
        this.xmppDomain = xmppDomain;
        // use configuration for reconnect waittime
        try{
           // If the property is missing or not a number, the default of 10 is kept.
           _maxMinutesBetweenReconnect = Integer.valueOf(XMPPConfigRdr.getInstance().getProperties().getProperty("max_time_between_reconnect"));
        } catch (NumberFormatException nfe){
        
        } catch (NullPointerException npe){}
    }

    /**
     * Establishes the OUT connection as its name suggests.
     * Sets the stateManager.nextState to <b><li>Authenticate</b>
     */
    public void stateEntered()
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(_className, "stateEntered");
        }
        try {
            // The domain is reported down and the old outgoing connection is dropped before any
            // reconnect.
            stateManager.connIsDown(xmppDomain);
            connOut.disconnect();
            connectAndSetNextState();
        } catch (InterruptedException e)
        {
            // The gateway's stop interrupts the waits between connection attempts.
            logger.logp(Level.FINE, "DisconnectedState", "stateEntered", e.getLocalizedMessage(), e);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(_className, "stateEntered");
        }		
    }

    public void disconnectOut()
    {
    }

    public void disconnectIn()
    {
    }
	
    public void handleXMPPPacket(XMPPPacket xmppPacket)
    {
        logger.logp(Level.WARNING, "DisconnectedState", "handleXMPPPacket", "warn.s2s.stillrunning");
    }

    /**
     * Connects the OUT connection, retrying until connected or interrupted.
     * @throws InterruptedException 
     */
    protected void connectAndSetNextState() throws InterruptedException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(_className, "connectAndSetNextState");
        }		
		
        // Brief pause between reconnects
        long currentAttempt = System.currentTimeMillis();
        // On the first call the elapsed time is 0, so no wait happens.
        if (_lastConnectionAttempt == 0) _lastConnectionAttempt = currentAttempt; //satisfies first connection attempt
		
        long waitMillis = 60000; // force pause of at least 1 minute 
        // A reconnect within 60 s of the last success sleeps a full 60 s, not just the remainder.
        // For example, 20 s after success the wait is 60 s, so 80 s pass in total. This matches
        // the 1 minute reported from _minutes2WaitBetweenReconnect.
        if ((currentAttempt - _lastConnectionAttempt) > 0 && (currentAttempt - _lastConnectionAttempt) < waitMillis) {
            logger.logp(Level.INFO, _className, "connectAndSetNextState", "info.reconnect.wait", new String[] { xmppDomain, Integer.toString(_minutes2WaitBetweenReconnect)});
            java.lang.Thread.sleep(waitMillis);
	    
        }
		
        int sleepLength = 10000; //ten seconds between connect attempts
        boolean connected = connOut.isConnected();
        // Thread.interrupted clears the interrupt flag as it checks it. Failed attempts are
        // retried every 10 s, and an interrupt during the sleep ends the method with
        // InterruptedException.
        while (!Thread.interrupted() && !connected)
        {
            logger.logp(Level.INFO, _className, "connectAndSetNextState", "info.tcp.connect", new String [] { xmppDomain });
            try {
                connOut.connect();
            } catch (Exception e)
            {
		logger.log(Level.SEVERE, e.getLocalizedMessage(), e);			
            }
            connected = connOut.isConnected();
            if (!connected)
            {
		java.lang.Thread.sleep(sleepLength);
            }
        }
		
        // set the last successfull attempt
        logger.logp(Level.INFO, _className, "connectAndSetNextState", "info.tcp.success", new String [] { xmppDomain });
        _lastConnectionAttempt = System.currentTimeMillis();
		
        setNextState();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(_className, "connectAndSetNextState");
        }
    }

    protected void setNextState() {
        stateManager.setNextState("authenticate");
    }

    public void connInEst()
    {
    }
}
