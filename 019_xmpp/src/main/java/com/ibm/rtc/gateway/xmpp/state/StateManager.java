/*
 * Declares a contract for a state holder that takes the next state as a string, records
 * connections going up or down by id, and exposes the in and out connections, an error condition
 * and domains.
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;

import java.util.List;

public interface StateManager {

	public abstract void setNextState(String string);

	public abstract void connIsDown(String id);

	public abstract void connIsUp(String id);

	public abstract ConnectionOut getOutConnectionInstance();

	public abstract ConnectionIn getInConnectionInstance();

	public abstract void setErrorCondition(String errorCondition);

	public abstract String getErrorCondition();
	
	public abstract List<String> getFromDomains();
}
