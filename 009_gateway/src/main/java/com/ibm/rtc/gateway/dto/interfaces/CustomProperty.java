package com.ibm.rtc.gateway.dto.interfaces;

import java.io.Serializable;

/**
 * A named value configured on a community, connector, server or message handler.
 */
public interface CustomProperty extends Serializable {

	/**
	 * Lookups by name in CommunityImpl and ProtocolConnectorImpl ignore case.
	 */
	String getName();

	String getValue();

	String getDescription();

	boolean isRequired();

	String getUId();
}
