package com.ibm.collaboration.realtime.gateway.dto;

import java.io.Serializable;
import java.util.Collection;

/**
 * A connector definition: its name, the class the core creates and the protocol type.
 */
public interface ProtocolConnector extends Serializable {

	String getName();

	/**
	 * Fully qualified name of the class the core creates.
	 */
	String getConnectorClass();

	int getProtocolType();

	String getUId();

	String getCustomPropertyValue(String name);

	/**
	 * Raw collection; callers cast its elements.
	 */
	Collection getCustomProperties();
}
