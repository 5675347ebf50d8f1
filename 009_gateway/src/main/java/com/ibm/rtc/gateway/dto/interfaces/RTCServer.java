package com.ibm.rtc.gateway.dto.interfaces;

import com.ibm.collaboration.realtime.gateway.dto.Connection;

import java.util.Collection;

/**
 * A server of a community, reached directly or through a SIP proxy.
 */
public interface RTCServer extends Connection {

	String getName();

	String getAuthAlias();

	/**
	 * Compare with equals: deserialized values are new ConnectionType objects.
	 */
	ConnectionType getConnectionType();

	Collection getCustomProperties();

	String getUId();
}
