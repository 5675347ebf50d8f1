/*
 * Abstract base for a process-wide cache of UpdateInterpreter results, keyed by session id, old
 * selector version and format. getInstance creates one concrete cache on the first call, choosing
 * the bound or inactivity-timed variant from a system property and the caching flag. Later calls
 * return that same instance, whatever type they pass. get reads the map under cacheLock, keeps hit
 * and miss counts, and drops a cached entry when the selector has moved too far past it. The
 * caching flag is derived once from the registered persistence filters.
 */
package com.ibm.rtc.polled;

import com.ibm.rtc.polled.ext.PersistenceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SessionUpdateCache {
	
	private static final Logger logger = Logger.getLogger(SessionUpdateCache.class.getName());

	public final static String BOUND_CACHE = "bound_cache";
	public final static String TIMED_INACTIVITY_CACHE = "inactivity_cache";
	
	/**
	 * Volatile so the double-checked creation in getInstance(String) publishes a fully built
	 * instance to threads that skip the mutex.
	 */
	protected static volatile SessionUpdateCache singleton = null;
	/**
	 * Null until the first isCachingEnabled call; the computed value is then kept, so filters
	 * registered afterwards do not change it.
	 */
	private static Boolean isCachingEnabled = null;
	protected final static Object mutex = new Object();
	protected int hits = 0;
	protected int misses = 0;
	
	// keys are built as sessionId_version_format
	private Map<String,UpdateInterpreter> cache = null;
	protected Lock cacheLock = new ReentrantLock();
	
	protected static final List<PersistenceFilter> persistenceFilters = new ArrayList<PersistenceFilter>();
	
	public static SessionUpdateCache getInstance() {
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(SessionUpdateCache.class.getName(), "getInstance()");
		}
		
		SessionUpdateCache instance;
		// Any value of this property forces the bound cache, even when the filters enable caching.
		if (null != System.getProperty("rtc4web.cache.pref")) {
			instance = getInstance(BOUND_CACHE);
		}
		else if (isCachingEnabled()) {
			instance = getInstance(TIMED_INACTIVITY_CACHE);
		}
		else {
			instance = getInstance(BOUND_CACHE);
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(SessionUpdateCache.class.getName(), "getInstance()", instance);
		}

		return instance;
	}
	
	public static SessionUpdateCache getInstance(String type) {

		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(SessionUpdateCache.class.getName(), "getInstance() type[" + type + "]");
		}

		if (null == singleton) {
			synchronized(mutex) {
				if (null == singleton) {
					if (null != type && type.equalsIgnoreCase(TIMED_INACTIVITY_CACHE)) {
						try {
							logger.info(MsgUtil.get("info_RTC4WEB_20"));
							singleton = new TimedUpdateCache();
						} catch (Throwable t) {
							logger.warning(MsgUtil.get("warn_RTC4WEB_21", t.getMessage()));
							singleton = new UpdateCache();
						}
					}
					else {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("Creating bound UpdateCache.");
						}
						singleton = new UpdateCache();
					}
				}
			}
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(SessionUpdateCache.class.getName(), "getInstance() type[" + type + "]");
		}
		
		return singleton;
	}

	public abstract void cache(String sid, long diff, UpdateInterpreter newItem);

	public abstract void purge();

	public abstract Collection<UpdateInterpreter> getCachedValues();

	public abstract int removeSessionId(String sessionId);

	/**
	 * @return <code>null</code> if the prerequisites of for lookup in cache are not fulfilled (i.e. when caching is not enabled).
	 */
	public UpdateInterpreter get(String sid, Selector oldSelector, Selector newSelector, String fmt) {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "get");
		}
		
		UpdateInterpreter result = null;
		
		if (isCachingEnabled()) {
			this.cacheLock.lock();
			try {
				// For example, session "s1", old version 7 and format "sql" give the key
				// "s1_7_sql".
				String key = sid + "_" + oldSelector.getVersion() + "_" + fmt;

				result = getMap().get(key);
				
				// Both stay -1 when newSelector is null, and lastGap*2 for a span of zero or more
				// is never below -1, so the entry is then kept.
				long diff = -1;
				long gap = -1;
				if (null != newSelector) {
					diff = newSelector.getVersion() - oldSelector.getVersion();						
				}
				long lastGap = -1;
				
				if (null == result) {
					misses++;
				}
				else {
					lastGap = result.getSpan();
					if (null != newSelector) {
						gap = newSelector.getVersion() - (oldSelector.getVersion() + lastGap);
					}
					hits++;
				}
				
				if (logger.isLoggable(Level.FINE)) {
					// One of the two counters was just incremented, so the divisor is at least
					// one.
					int quota = (hits*100)/(hits+misses);
					logger.fine("trying to get key[" + key + "] diff[" + diff + "] span[" + lastGap + "] hits[" + hits + "] misses[" + misses + "] pct[" + quota + "]");
				}
				// Example: old version 10, span 3 and new version 20 give gap 20 - 13 = 7. Since
				// 3*2 = 6 is below 7, the entry is dropped and its hit is taken back.
				if (null != result && lastGap*2 < gap) {
					// bypass formatter in cache, too many updates have arrived in between
					result = null;
					hits--;
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("bypassing cache span[" + lastGap + "] gap[" + gap + "]");
					}
				}
			} finally {
				this.cacheLock.unlock();
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "get", "sid[" + sid + "] ver[" + oldSelector.getVersion() + "] fmt[" + fmt + "] updated[" + result + "]");
		}
		
		return result;
	}
	
	public Map<String,UpdateInterpreter> getMap() {
		return cache;
	}

	public void setMap(Map<String,UpdateInterpreter> map) {
		this.cache = map;
	}

	public static boolean isCachingEnabled() {
		// responsible for application of all cache filters
		
		if (null == isCachingEnabled) {
			// Starts true, and each filter in list order may turn it false; once it is false, the
			// remaining filters are not asked. With no filters, caching is enabled.
			isCachingEnabled = Boolean.TRUE;
			for (PersistenceFilter pF: persistenceFilters) {
				if (false != isCachingEnabled.booleanValue()) {
					isCachingEnabled = Boolean.valueOf(pF.isCachingEnabled());
				}
			}
		}
		
		return isCachingEnabled.booleanValue();
	}

	public static boolean removePersistenceFilter(PersistenceFilter f) {
		boolean success = false;
		synchronized (persistenceFilters) {
			if (persistenceFilters.contains(f)) {
				persistenceFilters.remove(f);
				success = true;
			}
		}
		return success;
	}
	
	public static void addPersistenceFilter(PersistenceFilter f) {
		synchronized (persistenceFilters) {
			if (! persistenceFilters.contains(f)) {
				persistenceFilters.add(f);
			}
		}
	}

}
