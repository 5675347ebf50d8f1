package com.ibm.rtc.gateway.events;

import com.ibm.rtc.gateway.common.User;

/**
 * A user as the events and sessions carry it. Instances come from
 * {@link com.ibm.rtc.gateway.common.UserRepository}, one per user id and community.
 */
public class UserImpl implements User {

	private static final long serialVersionUID = 1L;

	/**
	 * The id never changes, but the community can. toString follows the current community.
	 */
	private final String _userId;
	private String _communityName;

	public UserImpl(String userId, String communityName) {
		_userId = userId;
		_communityName = communityName;
	}

	public String getUserId() {
		return _userId;
	}

	public String getCommunityName() {
		return _communityName;
	}

	public void setCommunityName(String communityName) {
		_communityName = communityName;
	}

	/**
	 * For example "bob/sip". A null community prints as "bob/null".
	 */
	public String toString() {
		return _userId + "/" + _communityName;
	}
}
