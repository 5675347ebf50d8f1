package com.ibm.rtc.gateway.dto.interfaces;

import java.io.Serializable;

/**
 * The connector a community is served by.
 */
public interface Provider extends Serializable {

	String getName();

	String getUId();
}
