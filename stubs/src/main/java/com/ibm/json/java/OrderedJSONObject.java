/*
 * Stand-in for the application server's JSON library: a JSON object that keeps the order in which keys were put.
 */
package com.ibm.json.java;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OrderedJSONObject extends JSONObject {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap order = new LinkedHashMap();

	public Object put(Object key, Object value) {
		order.put(key, value);
		return super.put(key, value);
	}

	public Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	public void clear() {
		order.clear();
		super.clear();
	}

	public void putAll(Map m) {
		for (Object o : m.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			put(e.getKey(), e.getValue());
		}
	}

	public Set keySet() {
		return order.keySet();
	}

	public Set entrySet() {
		return order.entrySet();
	}

	public Collection values() {
		return order.values();
	}
}
