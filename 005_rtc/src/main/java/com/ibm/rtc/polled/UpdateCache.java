package com.ibm.rtc.polled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of {@link SessionUpdateCache} that supports caching of 
 * {@link UpdateInterpreter}'s by session ID using an in memory LinkedHashMap.<p>
 * Entries older than a maximum age are purged once the cache grows beyond
 * {@link #MAX_CACHED_UPDATES} entries.
 */
public class UpdateCache extends SessionUpdateCache {
    /**
     * Logger used by this class.
     */
    private final static Logger logger = Logger.getLogger(UpdateCache.class.getName());        

    /**
     * Maximum number of values cached before purging stale values 
     */
    protected static final int MAX_CACHED_UPDATES = 200;

	/**
	 * Maximum age of cached update in milliseconds
	 */
	private static final long MAX_CACHE_AGE = 30000;

	/**
	 * Timestamp of the oldest update in the cache (in other words, the timestamp of the oldest 
	 * interpreter value in the <code>map</code>)
	 */
	protected long nextTimeStamp = 0;


	/*
     * CONSTRUCTORS
     */

    /**
     * Default constructor
     */
    protected UpdateCache() {
    	 // Insertion order keeps entries oldest first, which purgeIfBefore relies on to stop at
    	 // the first unexpired entry.
    	 this.setMap( new LinkedHashMap<String, UpdateInterpreter>() );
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
       	// With caching disabled the interpreter is not stored and its fromVersion is left
       	// unchanged.
       	if (isCachingEnabled()) {
        	if (iurm.getUpdatedSelector() == null)
        		if (logger.isLoggable(Level.FINE))
        			logger.fine("Interpreter.getUpdatedSelector() is null");

       		// Sanity checks:
        	if (iurm.getUpdatedSelector() != null && fromVersion >= iurm.getUpdatedSelector().getVersion()) {
        		if (logger.isLoggable(Level.FINE))
        			logger.fine("CACHE WARNING: fromVersion is greater or equal to updated version: from[" + fromVersion + "] to[" + iurm.getUpdatedSelector().getVersion() + "]");
        	}

        	iurm.setFromVersion( fromVersion );
        	// The map itself is the monitor; every reader and writer here synchronizes on the same
        	// object.
        	synchronized(getMap()) {
        		// Same key layout as the timed cache, "sid_fromVersion_format", e.g.
        		// "abc_12_json".
        		String key = sid + "_" + fromVersion + "_" + iurm.getFormat();
        		UpdateInterpreter old = getMap().put(key, iurm);
        		// Normal no-collision scenario: the same known version should never be converted to the same updatedVersion twice
        		if (old != null) {
        			if (logger.isLoggable(Level.FINEST))
        				logger.finest("collision: key[" + key + "]");
        		}
        		// Caching the value may cause the cache to grow beyond MAX_CACHED_UPDATES
        		if (getMap().size() > MAX_CACHED_UPDATES) {
        			long now = System.currentTimeMillis();
        			// Runs while holding the map monitor; purgeIfBefore locks the same monitor
        			// again, which Java allows.
        			purgeIfBefore(now - MAX_CACHE_AGE);
				}
        		if (logger.isLoggable(Level.FINEST))
        			logger.finest("cache: sid[" + sid + "] newSelVer[" + (iurm.getUpdatedSelector() == null ? "null" : String.valueOf(iurm.getUpdatedSelector().getVersion())) + "] updateFrom[" + iurm.fromVersion + "]");

        		if (iurm.isEmpty())
        			logger.fine("EMPTY interpreter is being cached: fromVer[" + fromVersion + "] updatedSel[" + iurm.getUpdatedSelector() + "]");
        	}
        } else {
        	if (logger.isLoggable(Level.FINE))
        		logger.fine("cache is disabled");
        }
        
        if (logger.isLoggable(Level.FINER))
    		logger.exiting(this.getClass().getName(), "cache", "cacheSize[" + getMap().size() + "]");
    }
	
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.SessionUpdateCache#removeSessionId(java.lang.String)
	 */
	public int removeSessionId(String sessionId) {
        if (logger.isLoggable(Level.FINER))
            logger.entering(this.getClass().getName(), "removeSessionId", "sid[" + sessionId + "] mapSize[" +getMap().size() + "]");

        int removed = 0;
    	if (isCachingEnabled()) {
        	synchronized(getMap()) {
        		// Iterate over the entire map instead of calling map.remove on every possible combination of keys
        		// NOTE that this function assumes that the key format starts with the sessionId
        		Iterator<String> it = getMap().keySet().iterator();
        		String key = null;
        		while (it.hasNext()) {
        			// Prefix match on the raw session ID: for ID "ab" this also removes keys of
        			// session "abc".
        			key = it.next();
        			// This method assumes that there is a "_" separating the sessionId and the rest of the key
        			if (key.startsWith(sessionId)) {
        				it.remove();
        				removed++;
        			}
        		}

        	}
        } 

        if (logger.isLoggable(Level.FINER))
            logger.exiting(this.getClass().getName(), "removeSessionId", "sid[" + sessionId + 
            		       "] removedCount[" + removed + "] mapSize[" +getMap().size() + "]");

		return removed;
    }



	
	/**
     * Remove all cache entries that are older than <code>deleteVersionsBefore</code>. This method
     * assumes that the elements of <code>map</code> (of type UpdateInterpreter) are sorted in 
     * chronological order (the least recent being at the front).
     * @param deleteVersionsBefore elements with timestamp before this value get removed
     */
	protected void purgeIfBefore(long deleteVersionsBefore) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "purgeIfBefore");

		if (isCachingEnabled()) {
			// if no elements have expired OR there are no elements, just exit. This makes it safe to call
			// this method when the cache is empty.
			if (nextTimeStamp < deleteVersionsBefore && getMap() != null && !getMap().isEmpty()) {
				synchronized (getMap()) {
					// Map SHOULD be sorted in asc chronological order (elements are added to the tail).
					// Entries are removed from the front until the first one that is not expired,
					// whose timestamp becomes the nextTimeStamp.
					for (Iterator<UpdateInterpreter> it = getMap().values().iterator(); it.hasNext();) {
						UpdateInterpreter ui = it.next();
						// Replacing an existing key keeps its original position, so order is by
						// first insertion, not by latest put.
						if (ui.getTimeStamp() < deleteVersionsBefore) {
							it.remove();
						} else {
							// The first unexpired entry's time becomes the bound; later calls with
							// a cutoff at or below it return at once.
							nextTimeStamp = ui.getTimeStamp();
							break;
						}
					}
				}
			} else {
				// The early return skips the exit log, so entering and exiting traces are unpaired
				// on this path.
				return;
			}
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "purgeIfBefore");
	}


	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.SessionUpdateCache#purge()
	 */
	public void purge() {
		if (isCachingEnabled()) {
			synchronized(getMap()) {
				hits = 0;
				misses = 0;
				getMap().clear();
			}
		} 			
	}


	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.SessionUpdateCache#getCachedValues()
	 */
	public Collection<UpdateInterpreter> getCachedValues() {
		ArrayList<UpdateInterpreter> values = null;
		if (isCachingEnabled()) {
			synchronized(getMap()) {
				values = new ArrayList<UpdateInterpreter>(getMap().values());
			}	
		} 
		// Returns null, not an empty collection, when caching is disabled.
		return values;
	}
	
}
