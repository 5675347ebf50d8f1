package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;

/**
 * Abstraction for all XMPP TCP connection states. When you create a class that
 * is derived from this, add the name of its state in here.
 *
 */
public abstract class XMPPState implements IState {

	/*
	 * The StateManager maintains all the state transitions. It should used as
	 * the go-between when you need to call back into the connection objects to
	 * direct a state transition.
	 */
	protected StateManager stateManager;

	/*
	 * The ConnectionIn/ConnectionOut object just for reference. The
	 * state-objects can call back to the connection object.
	 */
	protected ConnectionIn connIn;
	protected ConnectionOut connOut;

	/*
	 * The state string constants.
	 */
	public static final String DIALBACK_STATE = "dialback";
	public static final String DISCONNECTED_STATE = "disconnected";
	public static final String CONNECTED_STATE = "connected";
	public static final String TLS_STATE = "tls-handshake";
	public static final String SASL_STATE = "sasl";
	public static final String AUTHENTICATE_STATE = "authenticate";
    

	/**
	 * The state manager and connections are kept by reference and shared with the other states of
	 * the same connection.
	 */
	public XMPPState(StateManager s, ConnectionIn connIn, ConnectionOut connOut) {
		this.stateManager = s;
		this.connIn = connIn;
		this.connOut = connOut;
	}

	@Override
	public void stateEntered() {
	}

	@Override
	public void stateLeft() {
	}

	@Override
	public void connInEst() {
	}

	/*
	 * Each a class derived from XMPPState overrules this method and switches on
	 * the packet/element it gets.
	 */
	@Override
	public void handleXMPPPacket(XMPPPacket paket) {
	}

	/**
	 * States that track whether their work is running overrule this method.
	 * 
	 */
	public boolean isAlreadyStarted() {
		return false;
	}

}
