package com.ibm.rtc.client.rtc4web;

/**
 * Selects which servlet URL the thread pool updater polls.
 */
public enum UpdateMode {
	/**
	 * Updates are fetched from the shared servlet endpoint
	 */
	Unified,
	/**
	 * Updates are fetched for the specific session
	 */
	Individual;
}
