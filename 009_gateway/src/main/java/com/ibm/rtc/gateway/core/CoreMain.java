package com.ibm.rtc.gateway.core;

/**
 * Starts the gateway core.
 */
public class CoreMain {

	/**
	 * Start the gateway core.
	 * @param args
	 *            - unused
	 */
	public static void main(String[] args) {
		// instantiate the core manager
		CoreManager.getInstance();
	}
}
