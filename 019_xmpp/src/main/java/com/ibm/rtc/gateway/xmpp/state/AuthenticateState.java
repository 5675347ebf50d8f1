/*
 * Runs the authentication step of a server connection's state machine. On entry it authenticates
 * the OUT connection through ConnectionAuthenticator, then tells the StateManager to go to
 * "connected" if that succeeds or "disconnected" if it fails.
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionAuthenticator;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Represents the <b><li>Authenticate</b> state
 *
 */
public class AuthenticateState extends XMPPState
{
    private final static String className = AuthenticateState.class.getName();
    private final static Logger logger = Logger.getLogger(className, "com.ibm.rtc.gateway.xmpp.state.state");
	
    protected String fromDomain;
    protected String toDomain;
	
    /**
     * Assigns connIn and connOut again after the superclass constructor, so these fields hold the
     * passed connections whatever the superclass does with them.
     */
    public AuthenticateState(StateManager stateManager, ConnectionIn connIn, ConnectionOut connOut, String fromDomain, String toDomain)
    {
        super(stateManager, connIn, connOut);
        this.connOut = connOut;
        this.connIn = connIn;
        this.fromDomain = fromDomain;
        this.toDomain = toDomain;
    }
	
    /**
     *  called when the state is entered.
     *  - Authenticates the OUT connection
     *  - Sets the stateManager.nextState to <b><li>Disconnected</b> or <b><li>Connected</b>
     */
    public void stateEntered()
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "stateEntered");
        }
        if(logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, className, "stateEntered", "info.auth.started");
        }
        connOut.setSoTimeout(0);
        // The boolean result is the only input to the next-state choice below; no exception
        // handling here, so anything thrown propagates to the caller.
        boolean authndSucscsflly = ConnectionAuthenticator.authenticateConnectionOut(connOut);
        if (authndSucscsflly)
        {
            stateManager.setNextState("connected");
        } else {
            stateManager.setNextState("disconnected");
        }
        if (logger.isLoggable(Level.FINER)) {
            // The authentication outcome is recorded as the exit value in the trace log.
            logger.exiting(className, "stateEntered", authndSucscsflly);
        }
    }
	
}
