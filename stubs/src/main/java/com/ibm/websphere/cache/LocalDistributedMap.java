/*
 * Stand-in for the application server's shared object cache: one in-memory map per cache name, with time to live,
 * inactivity time-out, dependency ids and the invalidation and change listeners the code registers.
 * A daemon timer removes expired entries every second and tells the invalidation listeners.
 */
package com.ibm.websphere.cache;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one in-memory cache per instance. Put stores an Entry with its expiry times. Get, sweep
 * and invalidate remove entries whose time to live or inactivity time ran out, or that match an
 * id, and tell the invalidation listeners only while enableListener(true) holds. A shared daemon
 * timer sweeps every live instance each second, holding them through weak references.
 */
public class LocalDistributedMap extends AbstractMap implements DistributedMap {

	/** The maps to sweep, by identity (maps with equal entries are still different caches). */
	private static final List<WeakReference<LocalDistributedMap>> MAPS = new ArrayList<WeakReference<LocalDistributedMap>>();
	private static Timer sweeper;

	private final String name;
	private final Map<Object, Entry> entries = new ConcurrentHashMap<Object, Entry>();
	private final CopyOnWriteArrayList<InvalidationListener> invalidationListeners = new CopyOnWriteArrayList<InvalidationListener>();
	private final CopyOnWriteArrayList<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	private volatile boolean listenersEnabled;

	private static final class Entry {
		final Object value;
		final long expires;
		final long inactivityMs;
		volatile long lastAccess = System.currentTimeMillis();
		final Set<Object> dependencyIds;

		Entry(Object value, int ttl, int inactivity, Object[] deps) {
			this.value = value;
			this.expires = ttl <= 0 || ttl == Integer.MAX_VALUE ? Long.MAX_VALUE : lastAccess + ttl * 1000L;
			this.inactivityMs = inactivity <= 0 || inactivity == Integer.MAX_VALUE ? Long.MAX_VALUE : inactivity * 1000L;
			this.dependencyIds = deps == null ? new HashSet<Object>() : new HashSet<Object>(Arrays.asList(deps));
		}

		int expiry(long now) {
			if (now >= expires) return InvalidationEvent.TIMEOUT;
			if (inactivityMs != Long.MAX_VALUE && now - lastAccess >= inactivityMs) return InvalidationEvent.INACTIVE;
			return 0;
		}
	}

	public LocalDistributedMap(String name) {
		this.name = name;
		synchronized (MAPS) {
			MAPS.add(new WeakReference<LocalDistributedMap>(this));
			if (sweeper == null) {
				sweeper = new Timer("cache-sweeper", true);
				sweeper.schedule(new TimerTask() {
					public void run() {
						List<LocalDistributedMap> maps = new ArrayList<LocalDistributedMap>();
						synchronized (MAPS) {
							for (Iterator<WeakReference<LocalDistributedMap>> i = MAPS.iterator(); i.hasNext();) {
								LocalDistributedMap m = i.next().get();
								if (m == null) i.remove();
								else maps.add(m);
							}
						}
						for (LocalDistributedMap m : maps) m.sweep();
					}
				}, 1000, 1000);
			}
		}
	}

	/** Removes the entries whose time ran out and tells the listeners. */
	public void sweep() {
		long now = System.currentTimeMillis();
		for (Map.Entry<Object, Entry> e : entries.entrySet()) {
			int cause = e.getValue().expiry(now);
			if (cause != 0 && entries.remove(e.getKey(), e.getValue())) {
				fireInvalidation(e.getKey(), e.getValue().value, cause);
			}
		}
	}

	public Object get(Object key) {
		Entry e = entries.get(key);
		if (e == null) return null;
		int cause = e.expiry(System.currentTimeMillis());
		if (cause != 0) {
			if (entries.remove(key, e)) fireInvalidation(key, e.value, cause);
			return null;
		}
		e.lastAccess = System.currentTimeMillis();
		return e.value;
	}

	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	public Object put(Object key, Object value) {
		return put(key, value, 1, 0, 0, 1, null);
	}

	/**
	 * Priority and sharing policy are ignored in this stub, so nothing is shared with other
	 * servers, unlike the application server's cache, which can replicate entries by sharing
	 * policy.
	 */
	public Object put(Object key, Object value, int priority, int timeToLive, int inactivityTime, int sharingPolicy,
			Object[] dependencyIds) {
		Entry old = entries.put(key, new Entry(value, timeToLive, inactivityTime, dependencyIds));
		if (listenersEnabled) {
			ChangeEvent ev = new ChangeEvent(key, value, old == null ? ChangeEvent.NEW_ENTRY : ChangeEvent.UPDATE_ENTRY, name);
			for (ChangeListener l : changeListeners) l.cacheEntryChanged(ev);
		}
		return old == null ? null : old.value;
	}

	public Object remove(Object key) {
		Entry e = entries.remove(key);
		if (e == null) return null;
		fireInvalidation(key, e.value, InvalidationEvent.EXPLICIT);
		return e.value;
	}

	public void invalidate(Object id) {
		invalidate(id, true);
	}

	public void invalidate(Object id, boolean waitOnInvalidation) {
		for (Map.Entry<Object, Entry> e : entries.entrySet()) {
			if (e.getKey().equals(id) || e.getValue().dependencyIds.contains(id)) {
				if (entries.remove(e.getKey(), e.getValue())) fireInvalidation(e.getKey(), e.getValue().value, InvalidationEvent.EXPLICIT);
			}
		}
	}

	public void clear() {
		entries.clear();
	}

	public int size() {
		sweep();
		return entries.size();
	}

	public Set entrySet() {
		sweep();
		Map<Object, Object> copy = new LinkedHashMap<Object, Object>();
		for (Map.Entry<Object, Entry> e : entries.entrySet()) copy.put(e.getKey(), e.getValue().value);
		return copy.entrySet();
	}

	public boolean enableListener(boolean enable) {
		listenersEnabled = enable;
		return true;
	}

	public boolean addInvalidationListener(InvalidationListener listener) {
		return invalidationListeners.addIfAbsent(listener);
	}

	public boolean addChangeListener(ChangeListener listener) {
		return changeListeners.addIfAbsent(listener);
	}

	private void fireInvalidation(Object key, Object value, int cause) {
		if (!listenersEnabled) return;
		InvalidationEvent ev = new InvalidationEvent(key, value, cause, name);
		for (InvalidationListener l : invalidationListeners) l.fireEvent(ev);
	}
}
