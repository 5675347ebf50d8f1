package com.ibm.rtc.gateway.core.ejb;

import com.ibm.rtc.gateway.core.CoreManager;

/**
 * Starts the gateway core when the application starts and terminates it when the application
 * stops; the core accepts termination from this class only.
 */
public class CoreStartupBean {

	/**
	 * Builds the core, which starts the connectors of the configured communities.
	 * 
	 * @return true: the application may go on starting
	 */
	public boolean start() {
		// Called for its side effect: the first getInstance builds the core.
		CoreManager.getInstance();
		return true;
	}

	/**
	 * Sends offline presence to the subscribers and terminates the connectors and plug-ins.
	 */
	public void stop() {
		// Passes this bean, the one caller whose termination the core accepts.
		CoreManager.getInstance().terminate(this);
	}
}
