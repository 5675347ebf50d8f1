/*
 * An abstract base that implements all four filter interfaces with do-nothing answers, so a
 * subclass overrides only the hooks it needs. In this class every boolean hook returns false, both
 * value filters return null, messagePurged does nothing, and getRetainSize returns -1.
 */
package com.ibm.rtc.polled.ext;

import com.ibm.rtc.polled.InvalidFormatException;
import com.ibm.rtc.polled.UpdateEvent;

/**
 * An Adapter that provides implementation for the available extension points
 */
public abstract class ExtensionAdapter implements MessagingFilter, PersistenceFilter, PolledChannelFilter, PolledMapFilter {

	/**
	 * Default constructor
	 */
	public ExtensionAdapter() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCachingEnabled() {
		// Each of the enabled checks here answers false until a subclass overrides it.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean filterMessagingEvent(UpdateEvent event) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMessagingEnabled() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPersistenceEnabled() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean saveChange(UpdateEvent event) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void messagePurged(String containerName, String containerType, String key, boolean shouldClear) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String filterChannelMessage(String channelName, String userId, String message) throws InvalidFormatException {
		// Returns null for any channel, user and message; the base class never throws
		// InvalidFormatException.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object filterMapPut(String containerName, String containerType, String key, Object value) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRetainSize(String containerName) {
		// The same -1 comes back whatever container name is passed.
		return -1;
	}

}
