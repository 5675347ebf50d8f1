/*
 * Static shortcut to the shared PolicyCache; it is never instantiated.
 */
package com.ibm.rtc.meetings.policy;

public class PolicyUtil {

	public static PolicyCache getPolicyCache() {
		return PolicyCache.getPolicyCache();
	}

	private PolicyUtil() {
	}
}
