package com.ibm.rtc.gateway.dto.interfaces;

import java.io.Serializable;

/**
 * A route between the internal community and an external one, with its session limits.
 */
public interface Route extends Serializable {

	String getUId();

	/**
	 * Communities are linked by uid; CommunityImpl uses its name as uid.
	 */
	String getInternalCommunityUid();

	String getExternalCommunityUid();

	boolean isEnabled();

	long getMaximumIMSessions();

	long getMaximumPresenceSessions();
}
