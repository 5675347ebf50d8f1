/*
 * A disconnected state whose transition always names "connected" as the next state, while
 * stateEntered simply runs the parent's behaviour.
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;

public class ProxyDisconnectedState extends DisconnectedState {

	public ProxyDisconnectedState(StateManager stateManager, ConnectionIn connIn, ConnectionOut connOut,
			String domain)
	{
		super(stateManager, connIn, connOut, domain);
	}

	/**
	 * @category override DisconnectedState
	 * @see com.ibm.rtc.gateway.xmpp.state.DisconnectedState#setNextState()
	 */
	@Override
	protected void setNextState() {
		// The state name is a fixed string, so the manager must have a state registered under
		// "connected".
		stateManager.setNextState("connected");
	}

	/**
	 * @category override DisconnectedState
	 * @see com.ibm.rtc.gateway.xmpp.state.DisconnectedState#stateEntered()
	 */
	@Override
	public void stateEntered() {
		super.stateEntered();
	}
	
}
