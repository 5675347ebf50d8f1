package com.ibm.rtc.gateway.dto.interfaces;

import java.io.Serializable;

/**
 * The gateway-wide settings record.
 */
public interface ConfigurationManager extends Serializable {

	String getUId();
}
