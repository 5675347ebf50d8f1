package com.ibm.rtc.gateway.connector;

import com.ibm.rtc.gateway.events.ComConnectionEvent;

import java.util.Collection;

/**
 * A protocol connector. The core creates it by class name through a public constructor taking the
 * community it serves, then calls {@link #coreIsReady()}; the connector then registers its
 * services and listeners with the core under the community name.
 */
public interface Connector {

	int getProtocolType();

	String getProtocolName();

	/**
	 * Called after the core exists; registering with the core works only from here on.
	 */
	void coreIsReady();

	Collection getImplementedServices();

	void communityConnected(ComConnectionEvent event);

	void communityDisconnected(ComConnectionEvent event);

	void terminate();
}
