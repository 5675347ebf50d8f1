package com.ibm.rtc.gateway.dto.interfaces;

import java.io.Serializable;

/**
 * A domain of a community.
 */
public interface Domain extends Serializable {

	/**
	 * CommunityImpl.addDomain stores plain strings, not Domain objects.
	 */
	String getName();

	String getUId();
}
