package com.ibm.rtc.polled;

import com.ibm.rtc.polled.ext.PersistenceFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the interface to save and delete sessions.
 */
public abstract class PersistenceManager {
    /* Logger for the class */
    protected static final Logger logger = Logger.getLogger(PersistenceManager.class.getName());

    private static PersistenceManager singleton = null;

    private static Boolean isPersistencEnabled = null;
    
    /*
     * Map of selectors for the sessions that are being used.
     */
    final static Map<String, Selector> selectorMap = new HashMap<String,Selector>();
    
    protected final static List<PersistenceFilter> persistenceFilters = new ArrayList<PersistenceFilter>();
    
    /**
     * Creates the appropriate persistence manager to use when saving sessions.
     */
    public static PersistenceManager createPersistenceManager() {
    	if (logger.isLoggable(Level.FINER)) logger.entering(PersistenceManager.class.getSimpleName(), "createPersistenceManager");
    	// selectorMap doubles as the lock guarding singleton creation.
    	synchronized(selectorMap) {
	    	if (singleton == null) {
	            singleton = new DAOPersistence();
	    	}
    	}
        if (logger.isLoggable(Level.FINER)) logger.exiting(PersistenceManager.class.getSimpleName(), "createPersistenceManager", singleton);
        return singleton;
    }

    /**
     * Saves a session to persistent storage.  This includes all Updates and polls.
     * @param session The session to save.
     * @param waitForFinish If we should wait for the process to complete.
     * @return True if success.
     */
    abstract public boolean save(StatefulRealTimeSession session, boolean waitForFinish);
    
    /**
     * Deletes a session from the persistent store.
     * @param id Session to remove.
     * @return Success of operation.
     */
    abstract public int deleteSession(String id);
    
    /**
     * Deletes all of the persistent sessions from the persistence store.
     * @return Success or failure of the operation.
     */
    abstract public int deleteAllSessions();

    /**
     * Get the persistent session represented by the ID.
     * @param id of the session to obtain.
     * @return The session or null if it does not exist.
     */
    abstract public StatefulRealTimeSession get(String id);
    
    /**
     * Gets the session stored in the persistent stored represented by the ID.
     * @param id The session to obtain.
     * @param remove Remove the session from the store.
     * @return The session or null if it does not exist.
     */
    abstract public StatefulRealTimeSession get(String id, boolean remove);
    
    /**
     * Determines if a session is active not. 
     * @param session The session to check for
     * @return True if active
     */
    public boolean isActive(RealTimeSession session) {
    	// Reads selectorMap without holding its lock, unlike getSelectorForSession.
    	return (selectorMap.containsKey(session.getId())) ? true : false;
    }
    
    /**
     * Gets the selector for a session and adds it to the active list.
     * @param session to get the selector for.
     * @param add Keep the session in the active list; otherwise it is removed.
     * @return The selector that should be used to advance updates.
     */
    protected Selector getSelectorForSession(RealTimeSession session, boolean add) {
    	Selector ret = null;
    	synchronized(selectorMap) {
    		ret = selectorMap.get(session.getId());
            if (ret == null) {
                ret = session.createResetSelector();
                selectorMap.put(session.getId(), ret);
            }
            // With add false, an existing selector is removed and returned, and a new one is
            // created and removed in the same call.
            if (!add) selectorMap.remove(session.getId());
    	}
        return ret;
    }

    /*
     * Try all of the persistence filters unless one rejects the change 
     */
    protected boolean saveChange(UpdateEvent ue){
    	boolean ret = true;
    	// Filters are iterated without the persistenceFilters lock; the first rejecting filter
    	// ends the loop.
    	for (PersistenceFilter pf:persistenceFilters) {
    		if (false == pf.saveChange(ue)) {
    			ret = false;
    			break;
    		}
    	}
    	return ret;
    }

    /*
     * Determine if the system should use the DAOPersistence
     */
    public static boolean isPersistencEnabled(){
    	// The answer is computed once and cached; filters added or removed later do not change it.
    	if (isPersistencEnabled == null) {
    		isPersistencEnabled = true;
    		// Try the filters unless one rejects the enabling...
    		for (PersistenceFilter pf:persistenceFilters) {
    			if (false == pf.isPersistenceEnabled()) {
    				isPersistencEnabled = false;
    				break;
    			}
    		}
    	}
    	return isPersistencEnabled;
    }
    
    /**
     * Remove a persistence filter.
     * 
     * @param pf The filter to remove.
     * @return True if removed.
     */
    public static boolean removePersistenceFilter(PersistenceFilter pf) {
    	boolean ret = false;
    	synchronized(persistenceFilters) {
	    	// contains-then-remove under the lock keeps the check and removal atomic against
	    	// addPersistenceFilter.
	    	if (persistenceFilters.contains(pf)) {
	    		persistenceFilters.remove(pf);
	    		ret = true;
	    	}
    	}
    	return ret;
    }
    
    /**
     * Add a filter implemented by an extension.  If it returns false, we cannot enable persistence.
     * 
     * @param pf The filter to add.
     */
    public static void addPersistenceFilter(PersistenceFilter pf) {
    	synchronized(persistenceFilters) {
    		// Duplicates (by equals) are ignored so each filter is consulted once.
    		if (!persistenceFilters.contains(pf)) {
    			persistenceFilters.add(pf);
    		}
    	}

    }
}
