package com.ibm.rtc.gateway.common;

import java.io.Serializable;

/**
 * A user of a community: the user id (an address) and the name of the community the user belongs to.
 */
public interface User extends Serializable {

	String getUserId();

	/**
	 * UserRepository keeps a separate instance of the same id per community.
	 */
	String getCommunityName();
}
