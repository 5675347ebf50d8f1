/*
 * Builds a set on the keys of a ConcurrentHashMap, with one shared marker value for every entry.
 * add and remove report a change by checking whether the map held a value before. Like the map,
 * the set rejects null elements with a NullPointerException and has weakly consistent iterators.
 */
package com.ibm.rtc.gateway.common;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe set backed by a ConcurrentHashMap.
 */
public class ConcurrentHashSet extends AbstractSet {

	private static final Object PRESENT = Boolean.TRUE;

	private final ConcurrentHashMap _map;

	public ConcurrentHashSet() {
		_map = new ConcurrentHashMap();
	}

	public ConcurrentHashSet(int initialCapacity, float loadFactor, int concurrencyLevel) {
		_map = new ConcurrentHashMap(initialCapacity, loadFactor, concurrencyLevel);
	}

	public boolean add(Object o) {
		// put returns null only when the key was absent, so adding a duplicate returns false and
		// leaves the set as it was.
		return _map.put(o, PRESENT) == null;
	}

	public boolean remove(Object o) {
		return _map.remove(o) != null;
	}

	public boolean contains(Object o) {
		return _map.containsKey(o);
	}

	public Iterator iterator() {
		// Never throws ConcurrentModificationException, and its remove deletes from the map, which
		// is what AbstractSet's removeAll and retainAll rely on.
		return _map.keySet().iterator();
	}

	public int size() {
		return _map.size();
	}

	public void clear() {
		_map.clear();
	}
}
