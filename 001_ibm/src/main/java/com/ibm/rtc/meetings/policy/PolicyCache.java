package com.ibm.rtc.meetings.policy;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * The users' policies, by server and user, as the policy service gives them
 * (GET host/stmeetings/policy?userId=user answers {"ms.11":{"value":true}, ...}). When a user's
 * policies arrive, the session raises "PolicyAvailable" with the map of policies as data.
 */
public class PolicyCache {

	public static final String POLICY_URI = "/stmeetings/policy?userId=";

	private static final Logger logger = Logger.getLogger(PolicyCache.class.getName());
	private static final PolicyCache INSTANCE = new PolicyCache();

	/**
	 * Keys come from key(host, user). Each stored map is unmodifiable and is replaced whole, never
	 * edited in place.
	 */
	private final Map<String, Map<String, Policy>> policies = new ConcurrentHashMap<String, Map<String, Policy>>();
	private final DefaultCommandDispatcher loader = new DefaultCommandDispatcher("Policy loader");

	public static PolicyCache getPolicyCache() {
		return INSTANCE;
	}

	private static String key(String host, String user) {
		// For example, host "h" and user "bob" give the key "h|bob".
		return host + "|" + user;
	}

	public boolean isPolicyAvailable(String host, String user) {
		return policies.containsKey(key(host, user));
	}

	/** The user's policies, or null before they are known. */
	public Map<String, Policy> getPolicies(String host, String user) {
		return policies.get(key(host, user));
	}

	public Policy getPolicyById(String host, String user, String id) {
		Map<String, Policy> map = getPolicies(host, user);
		return map == null ? null : map.get(id);
	}

	/**
	 * Keeps the policies read from a policy service reply.
	 */
	public Map<String, Policy> putPolicies(String host, String user, JSONObject reply) {
		Map<String, Policy> map = new HashMap<String, Policy>();
		for (Iterator<?> it = reply.entrySet().iterator(); it.hasNext();) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
			Object value = entry.getValue();
			// An entry may be {"value":x} or a bare x, and both store x. An object without "value"
			// stores null.
			if (value instanceof Map) {
				value = ((Map<?, ?>) value).get("value");
			}
			map.put(String.valueOf(entry.getKey()), new Policy(String.valueOf(entry.getKey()), value));
		}
		map = Collections.unmodifiableMap(map);
		// Replaces any earlier policies for this host and user. A reader holding the old map keeps
		// the old values.
		policies.put(key(host, user), map);
		return map;
	}

	/**
	 * Asks the policy service for the session user's policies, off the caller's thread, and
	 * raises "PolicyAvailable" in the session when they are in.
	 */
	public void loadPolicies(final Session session) {
		loader.postCommand(new AbstractCommand() {
			public void process() {
				String url;
				try {
					// URLEncoder declares UnsupportedEncodingException, which is an IOException.
					// If it is thrown, nothing is loaded and no notification is raised.
					url = session.getHostURL() + POLICY_URI + URLEncoder.encode(session.getUserName(), "UTF-8");
				} catch (IOException e) {
					return;
				}
				session.getHttpClientManager().execMethod(new GetMethod(url), new ResponseHandler() {
					public void processResponse(int status, HttpMethod method) {
						// On any status other than 200 nothing is cached, so isPolicyAvailable
						// stays false and "PolicyAvailable" listeners are not called.
						if (status != 200) {
							logger.warning("No policies for " + session.getUserName() + ": status " + status);
							return;
						}
						try {
							JSONObject reply = JSONObject.parse(method.getResponseBodyAsString());
							// The map is cached before the notification, so a listener that calls
							// getPolicies sees it.
							Map<String, Policy> map = putPolicies(session.getHostURL(), session.getUserName(), reply);
							session.getNotificationCenter().notify(PolicyCache.this, "PolicyAvailable", map);
						} catch (IOException e) {
							logger.warning("Policy reply not read: " + e.getMessage());
						}
					}
				});
			}
		});
	}
}
