package com.ibm.rtc.gateway.common;

import com.ibm.rtc.gateway.events.UserImpl;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The users the gateway has seen, one instance per user id (ignoring case) and community.
 */
public class UserRepository {

	private static final UserRepository s_instance = new UserRepository();

	// community name -> (lower-case user id -> user)
	private final ConcurrentHashMap<String, ConcurrentHashMap<String, UserImpl>> _users =
			new ConcurrentHashMap<String, ConcurrentHashMap<String, UserImpl>>();

	private UserRepository() {
	}

	public static UserRepository getInstance() {
		return s_instance;
	}

	public void add(String communityName) {
		// putIfAbsent keeps the users of a community that is added again.
		_users.putIfAbsent(communityName, new ConcurrentHashMap<String, UserImpl>());
	}

	/**
	 * The user of that community; a user of no known community is not kept.
	 */
	public UserImpl getUser(String userId, String communityName) {
		// Without an id or community, a new UserImpl is returned each call and never kept.
		if (userId == null || communityName == null)
			return new UserImpl(userId, communityName);
		ConcurrentHashMap<String, UserImpl> users = _users.get(communityName);
		if (users == null)
			return new UserImpl(userId, communityName);
		// Keyed in lower case: "Bob" and "bob" give one instance, with the case of the first call.
		String key = userId.toLowerCase();
		UserImpl user = users.get(key);
		if (user == null) {
			// Another thread may add the user between get and putIfAbsent; its instance then wins,
			// so all callers share one.
			UserImpl old = users.putIfAbsent(key, user = new UserImpl(userId, communityName));
			if (old != null)
				user = old;
		}
		return user;
	}
}
