package com.ibm.rtc.common.util;

import com.ibm.websphere.cache.DistributedMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

/**
 * This class wraps the WebSphere Dynacache Service. Individual instances of
 * cache should be wrapped around the same DistributedMap. The cache size is
 * limited by the DistributedMap.
 */
public class Cache {
	private static final String CLASS_NAME = Cache.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private static Object lock = new Object();
	/**
	 * There is one Cache per jndi name for the whole class loader. All reads and writes go through
	 * the lock.
	 */
	private static volatile Map<String, Cache> cacheMap = new HashMap<String, Cache>();
	/**
	 * Caps only the fallback map. When a put takes it past 500 entries, the oldest inserted entry
	 * is dropped.
	 */
	private static int MAX_ENTRIES = 500;

	// private attributes
	private String jndi = null;
	private int inactivityTime = 0;
	private int timeToLive = 0;
	private DistributedMap dmap = null;
	private Map<Object, Object> map = null;

	/**
	 * Gets the shared instance of a named jndi. DistributedMap is used if
	 * available, otherwise a Map is used.
	 * 
	 * @param jndi
	 *            Name of the jndi
	 * @param inactivityTime
	 *            Inactivity time.
	 * @param timeToLive
	 *            the time in seconds an entry stays in the cache
	 * @return the cache instance associated with the jndi.
	 */
	public static Cache getInstance(String jndi, int inactivityTime,
			int timeToLive) {
		Cache cache = null;
		boolean created = false;
		synchronized (lock) {
			// The first call for a name fixes its timings; later calls with other values get the
			// existing cache and their values are ignored.
			if ((cache = cacheMap.get(jndi)) == null) {
				created = true;
				cache = new Cache(jndi, inactivityTime, timeToLive);
				cacheMap.put(jndi, cache);
			}
		}
		if (!created) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Cache[" + jndi
						+ "] was already created, using previous "
						+ "inactivityTime and timeToLive");
		}
		return cache;
	}

	private Cache(String jndi, int inactivityTime, int timeToLive) {
		this.jndi = jndi;
		this.inactivityTime = inactivityTime;
		this.timeToLive = timeToLive;
		// If the lookup fails for any reason, including a missing JNDI context, a local in-memory
		// map is used instead. It is not shared across servers.
		try {
			dmap = (DistributedMap) new InitialContext().lookup(jndi);
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Cache[" + jndi + "] is using a DistributedMap");
		} catch (Throwable t) {
			map = Collections
					.synchronizedMap(new LinkedHashMap<Object, Object>() {
						private static final long serialVersionUID = -8117974279195358789L;

						@Override
						protected boolean removeEldestEntry(
								Map.Entry<Object, Object> eldest) {
							// The map is in insertion order, since accessOrder is left false, so a
							// get does not protect an entry from eviction.
							return super.size() > MAX_ENTRIES;
						}
					});
			logger.warning("Cache[" + jndi + "] is using a Map");
		}
	}

	public String getName() {
		return this.jndi;
	}

	/**
	 * Returns the Object identified by the specified key.
	 * 
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "get", key);
		}
		Object result = null;
		if (dmap != null) {
			result = dmap.get(key);
		} else {
			// Expired entries are removed only when read; until then they still count toward
			// size() and toward the cap.
			Entry entry = (Entry) map.get(key);
			if (entry != null) {
				if (entry.isExpired()) {
					map.remove(key);
				} else {
					result = entry.getValue();
				}
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "get", result);
		}
		return result;
	}

	/**
	 * Put the Object into the cache identified by the unique key.
	 * 
	 * @param key
	 * @param value
	 */
	public void put(Object key, Object value) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "put", key);
		}
		if (dmap != null) {
			// priority, time to live, inactivity time, sharing policy, dependency ids
			dmap.put(key, value, Integer.MAX_VALUE, timeToLive, inactivityTime,
					1, null);
		} else {
			// timeToLive is in seconds, so 60 gives now + 60000 ms. The product is an int: values
			// above about 2147483 seconds overflow. A value of 0 or less expires the entry at
			// once.
			map.put(key, new Entry(System.currentTimeMillis() + timeToLive
					* 1000, value));
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "put", key);
		}
	}

	/**
	 * Remove the object identified by the key.
	 * 
	 * @param key
	 */
	public void remove(String key) {
		if (dmap != null) {
			dmap.remove(key);
		} else {
			map.remove(key);
		}
	}

	/**
	 * Return the current size of the cache.
	 * 
	 * @return
	 */
	public int size() {
		int count = 0;
		if (dmap != null) {
			count = dmap.size();
		} else {
			count = map.size();
		}
		return count;
	}

	/**
	 * Remove the object with the specified key in this instance of the cache.
	 * 
	 * @param key
	 */
	public void invalidate(String key) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "invalidate", key);
		}
		if (dmap != null) {
			dmap.invalidate(key);
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Dynacache: invalidated[" + key + "]");
		} else {
			map.remove(key);
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Map: invalidated[" + key + "]");
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "invalidate", key);
		}
	}

	/*********************************************************************************
	 * Inner class used to handle unique timeout values for each entry. This is
	 * only used instead of a DistributedMap.
	 *********************************************************************************/
	private static class Entry {
		private long expirationTime = 0;
		private Object value = null;

		public Entry(long expirationTime, Object value) {
			this.expirationTime = expirationTime;
			this.value = value;
		}

		public boolean isExpired() {
			// Expiry is inclusive, so an entry is already expired at its exact expiration
			// millisecond.
			return System.currentTimeMillis() >= expirationTime;
		}

		public Object getValue() {
			return value;
		}
	}
}
