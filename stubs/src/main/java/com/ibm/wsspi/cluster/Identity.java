/*
 * Stand-in for the application server's cluster identity: a set of name/value properties.
 */
package com.ibm.wsspi.cluster;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Identity {

	private final Map properties;

	public Identity(Map properties) {
		this.properties = Collections.unmodifiableMap(new HashMap(properties));
	}

	public Map getProperties() {
		return properties;
	}

	public String toString() {
		return properties.toString();
	}
}
