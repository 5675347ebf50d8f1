package com.ibm.collaboration.realtime.gateway.dto;

import java.io.Serializable;
import java.util.Collection;

/**
 * A community the gateway serves: its name, domains, the connector class that reaches it and the
 * server connection.
 */
public interface Community extends Serializable {

	String getName();

	String getUId();

	/**
	 * Raw collection; callers cast its elements.
	 */
	Collection getDomains();

	/**
	 * The connector whose class reaches this community.
	 */
	ProtocolConnector getProtocolConnector();

	Connection getConnection();

	String getCustomPropertyValue(String name);

	String[] getCustomPropertyNames();

	String getServiceProvider();

	boolean isClearingHouse();

	boolean isInternalCommunity();
}
