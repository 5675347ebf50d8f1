package com.ibm.rtc.polled;

import com.ibm.websphere.cache.DistributedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Implementation of {@link SessionUpdateCache} that supports caching of 
 * {@link UpdateInterpreter}'s by session ID using WAS' distributed maps.<p>
 * Cached entries are stored with a priority, a time to live and an inactivity
 * timeout, and depend on their session ID so that they can be invalidated per session.
 */
public class TimedUpdateCache extends SessionUpdateCache {
    /**
     * Logger used by this class
     */
    static final Logger logger = Logger.getLogger(TimedUpdateCache.class.getName());  

    /**
     * Some constants
     */
    private final static int DEFAULT_CACHE_ENTRY_TTL       = Integer.MAX_VALUE;
    /**
     * Inactivity timeout in seconds; an entry not accessed for this long is dropped even though
     * the TTL never runs out.
     */
    private final static int DEFAULT_CACHE_INACTIVITY_TIMEOUT = 30;
    private final static int DEFAULT_CACHE_PRIORITY = 1;
    private final static String RTC4WEB_UPDATE_CACHE = "services/cache/rtc4web_update";

   /**
    * Default priority for cached entries
    */
    private int cachePriority = DEFAULT_CACHE_PRIORITY;

    /**
     * Default inactiviy timeout for cached entries
     */
    private int cacheInactivityTimeout = DEFAULT_CACHE_INACTIVITY_TIMEOUT;

    /**
     * Default time to live for cached entries
     */
    private int cacheEntryTTL = DEFAULT_CACHE_ENTRY_TTL;

    /*
     * CONSTRUCTORS
     */

    /**
     * Default constructor
     * @throws NamingException 
     */
    protected TimedUpdateCache() throws NamingException {
        // Connect to the default  map
        InitialContext ctx = new InitialContext();
        // The JNDI name must be bound to a DistributedMap; any other object makes this cast throw
        // ClassCastException.
        DistributedMap map = (DistributedMap) ctx.lookup(RTC4WEB_UPDATE_CACHE);
    	this.setMap( map );
    }


    /**
     * Constructor taking a DistributedMap as parameter.
     * @param map 
     */
    protected TimedUpdateCache(DistributedMap map) {
        this.setMap( map );
    }
    

    /*
     * INTERFACE METHODS
     */
    
    /* (non-Javadoc)
	 * @see com.ibm.rtc.polled.SessionUpdateCache#cache(java.lang.String, long, com.ibm.rtc.polled.UpdateInterpreter)
	 */
	public void cache( String sid, long fromVersion, UpdateInterpreter iurm ) {
    	if (logger.isLoggable(Level.FINER))
    		logger.entering(this.getClass().getName(), "cache", "sid[" + sid + "] selVer[" + fromVersion +
    				                                            "] updateFrom[" + iurm.fromVersion + "] updatedSel[" +
                                                                iurm.getUpdatedSelector() + "]");

    	if (iurm.getUpdatedSelector() == null)
    		if (logger.isLoggable(Level.FINE))
    			logger.fine("Interpreter.updatedSelector is null");

    	// Sanity check:
    	if (iurm.getUpdatedSelector() != null && fromVersion >= iurm.getUpdatedSelector().getVersion()) {
    		if (logger.isLoggable(Level.FINE))
    			logger.fine("CACHE WARNING: fromVersion is greater or equal to updated version: from[" + fromVersion + "] to[" + iurm.getUpdatedSelector().getVersion() + "]");
    	}

		iurm.setFromVersion( fromVersion );

		// The lock covers only the put and its logging; the exit log below reads the map size
		// outside it.
		cacheLock.lock();
		try {
			// Key is session, known version and format, e.g. "abc_12_json"; a second interpreter
			// for the same triple replaces the first.
			String key = sid + "_" + fromVersion + "_" + iurm.getFormat();
            // The session ID is the only dependency ID, so removeSessionId can drop every entry of
            // a session with one invalidate call.
            Object[] dependentIds = new Object[1];
            dependentIds[0] = sid;
			// this operation requires iurm be serializable; the entry depends on the session ID.
            UpdateInterpreter old = (UpdateInterpreter) ((DistributedMap) getMap()).put(key, iurm, getCachePriority(), getCacheEntryTTL(), 
            	                     getCacheInactivityTimeout(), 1, dependentIds);

			// Normal no-collision scenario: the same known version should never be converted to the same updatedVersion twice
			if (old != null) {
				// A non-null old value means an interpreter for the same key was replaced; only
				// logged, never treated as an error.
				if (logger.isLoggable(Level.FINEST))
					logger.finest("collision: key[" + key + "]");
			}

			// This dereferences the updated selector with no null check, so a null selector throws
			// here when FINEST is on.
			if (logger.isLoggable(Level.FINEST))
				logger.finest("cache: sid[" + sid + "] newSelVer[" + iurm.getUpdatedSelector().getVersion() + "] updateFrom[" + iurm.fromVersion + "]");

			if (iurm.isEmpty())
				logger.fine("EMPTY interpreter is being cached: fromVer[" + fromVersion + "] updatedSel[" + iurm.getUpdatedSelector() + "]");
			
		} finally {
			cacheLock.unlock();
		} 

		if (logger.isLoggable(Level.FINER))
    		logger.exiting(this.getClass().getName(), "cache", "cacheSize[" + getMap().size() + "]");
    }


	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.SessionUpdateCache#getCachedValues()
	 */
	public java.util.Collection<UpdateInterpreter> getCachedValues() {
		Collection<UpdateInterpreter> snapshot = null;
		cacheLock.lock();
		try {
			// Copies the values under the lock so callers iterate a snapshot and not the live map.
			snapshot = new ArrayList<UpdateInterpreter>(getMap().values());
		} finally {
			cacheLock.unlock();
		}
		return snapshot;
	}



	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.SessionUpdateCache#purge()
	 */
	public void purge() {
		cacheLock.lock();
		try {
			// Hit and miss counters are reset together with the entries so the statistics describe
			// only the emptied cache.
			hits = 0;
			misses = 0;
			getMap().clear();
		} finally {
			cacheLock.unlock();
		}
	}


	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.SessionUpdateCache#removeSessionId(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public int removeSessionId(String sessionId) {
        if (logger.isLoggable(Level.FINER))
            logger.entering(this.getClass().getName(), "removeSessionId", "sid[" + sessionId + "] mapSize[" +getMap().size() + "]");
        // Invalidates every entry depending on the session ID
        String dependentId = sessionId;
        DistributedMap map = (DistributedMap) getMap();
        // Invalidation is by dependency ID, so the removed count is not known and 0 is always
        // returned.
        map.invalidate(dependentId, false);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(this.getClass().getName(),
                           "removeSessionId","sid["+sessionId+"] mapSize["+map.size()+"]");
        }
		return 0;
    }




	/*
	 * Get/set methods for defaults properties
	 */

    /**
     * Retrieves the default time to live for a cache entry
     * @return default time to live time in seconds.
     */
    protected int getCacheEntryTTL() {
		return cacheEntryTTL;
	}

	/**
	 * Sets the default time to live for a cache entry
	 * @param cacheEntryTTL 
	 */
	protected void setCacheEntryTTL(int cacheEntryTTL) {
		this.cacheEntryTTL = cacheEntryTTL;
	}


	/**
	 * Retrieves the default inactivity duration for a cache entry (to act as a 
	 * timeout on unused cache entries).
	 * @return default inactivity duration in seconds.
	 */
	protected int getCacheInactivityTimeout() {
		return cacheInactivityTimeout;
	}

	/**
	 * Sets the default inactivity duration for a cache entry (to act as a 
	 * timeout on unused cache entries).
	 * @param cacheInactivityTimeout 
	 */
	protected void setCacheInactivityTimeout(int cacheInactivityTimeout) {
		this.cacheInactivityTimeout = cacheInactivityTimeout;
	}

	/**
	 * Retrieves the default priority for a cache entry
	 */
	protected int getCachePriority() {
		return cachePriority;
	}


	/**
	 * Sets the default priority for a cache entry
	 * @param cachePriority 
	 */
	protected void setCachePriority(int cachePriority) {
		this.cachePriority = cachePriority;
	}



}
