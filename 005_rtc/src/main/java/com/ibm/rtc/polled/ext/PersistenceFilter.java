package com.ibm.rtc.polled.ext;

import com.ibm.rtc.polled.UpdateEvent;

/**
 * Persistence extension point for interfacing with various persistence mechanisms.
 */
public interface PersistenceFilter {
	
	/**
	 * Returns whether caching is enabled for the filter implementation. Used
	 * for performance optimization by only sending updates to filters that are
	 * interested.
	 * 
	 * @return true if caching is enabled for this implementation. 
	 */
	public boolean isCachingEnabled();

	/**
	 * Returns whether persistence is enabled for the filter implementation. Used
	 * for performance optimization by only sending updates to filters that are
	 * interested.
	 * 
	 * @return true if persistence is enabled for this implementation. 
	 */
	public boolean isPersistenceEnabled();

	/**
	 * Handler for updates to be persisted. Only called if {@link #isPersistenceEnabled()}
	 * returns true.
	 * 
	 * @param evt Set of update commands to be persisted.
	 * @return True if the updates were successfully persisted. 
	 */
	public boolean saveChange(UpdateEvent evt);

}
