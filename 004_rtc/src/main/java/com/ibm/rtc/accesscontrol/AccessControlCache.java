package com.ibm.rtc.accesscontrol;

import com.ibm.websphere.cache.DistributedMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

/**
 * Process-wide cache of access objects, keyed by strings of ';'-separated tokens. The constructor
 * sets dmap when the lookup of ACCESSCONTROL_CACHE succeeds, and sets map when the lookup throws.
 * Every method branches on dmap.
 */
public class AccessControlCache
{
    private static final Logger logger = Logger.getLogger(AccessControlCache.class.getName());

    protected static final String ACCESSCONTROL_CACHE = "services/cache/accesscontrol";
    /**
     * Passed to the distributed map as the inactivity time. The local map never expires entries.
     */
    private static final int INACTIVITY_TIME = 120;
    private static AccessControlCache singleton = null;
    private static HashMap<String, Object> map = null;
    private static Object mutex = new Object();
    private static DistributedMap dmap = null;

    /**
     * Produces the singleton Accesscontrol cache instance
     * 
     * @return
     */
    public static AccessControlCache getInstance()
    {
        // Creation happens under mutex so that concurrent first callers share one instance.
        synchronized (mutex)
        {
            if (singleton == null)
            {
                singleton = new AccessControlCache();
            }
        }
        return singleton;
    }

    /**
     * Create new instance
     */
    private AccessControlCache()
    {
        // First try dynaCache DistributedMap
        try
        {
            // Any Throwable from the lookup or the cast falls back to a HashMap. That map is
            // guarded by its own monitor and holds entries for this JVM only.
            InitialContext ic = new InitialContext();
            dmap = (DistributedMap) ic.lookup(ACCESSCONTROL_CACHE);
            if (logger.isLoggable(Level.FINEST))
                logger.finest("Using AccessControlCache - DistriubutedMap");

        }
        catch (Throwable t)
        {
            // Use simple java Map
            map = new HashMap<String, Object>();
            
            if (logger.isLoggable(Level.WARNING))
                logger.warning(MsgUtil.get("WARNING_ACCESSCONTROL_MESSAGING_0"));
        }
    }

    /**
     * Get the object with the specified Key in the cache. Key should not contain /'s.
     * 
     * @param key
     * @return the cached object
     */
    public Object get(String key)
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(this.getClass().getName(), "get", key);
        Object obj = null;
        // The distributed map is called without a lock, while the local map is always used inside
        // synchronized (map).
        if (dmap != null)
        {
            obj = dmap.get(key);
        }
        else
        {
            synchronized (map)
            {
                obj = map.get(key);
            }
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(this.getClass().getName(), "get", obj);
        return obj;
    }

    /**
     * Put an object into cache
     * 
     * @param key unique key, must not contain /'s
     * @param obj
     */
    public void put(String key, Object obj)
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(this.getClass().getName(), "put", key);
        // A null key throws here. For "s1;u1" the dependency ids are {"s1", "u1", "s1;u1"}, so
        // invalidating "s1" or "u1" alone drops the entry from the distributed map. A key without
        // ';' yields {key, key}.
        String[] token = key.split(";");
        // the actual key is always put under a dependency id to allow us to
        // invalidate by tokens less than the # tokens of the key.
        String[] dependencyIds = new String[token.length + 1];
        System.arraycopy(token, 0, dependencyIds, 0, token.length);
        dependencyIds[token.length] = key;
        if (logger.isLoggable(Level.FINER))
        {
            String dep = "";
            for (String t : dependencyIds)
                dep += t + " / ";
            logger.finer("dependencyIds[] :" + dep);
        }

        int cachetime = Integer.MAX_VALUE;

        if (dmap != null)
        {
            dmap.put(key, obj, cachetime, Integer.MAX_VALUE, INACTIVITY_TIME, 1,
                    dependencyIds);
        }
        else
        {
            synchronized (map)
            {
                map.put(key, obj);
            }
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(this.getClass().getName(), "put", key);
    }

    /**
     * Remove an object from cache
     * 
     * @param key
     *            The key to be removed. If a String, it must not contain forward slashes.
     */
    public void remove(String key)
    {
        if (dmap != null)
        {
            dmap.remove(key);
        }
        else
        {
            synchronized (map)
            {
                map.remove(key);
            }
        }
    }

    /**
     * @return cache size
     */
    public int size()
    {
        if (dmap != null)
        {
            return dmap.size();
        }
        return map.size();
    }

    /**
     * Invalidate all entries under the specified key
     * 
     * @param key
     *            The key to be invalidated. If a String, it must not contain forward slashes.
     */
    public void invalidate(String key)
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(this.getClass().getName(), "invalidate", key);
        if (dmap != null)
        {
            dmap.invalidate(key);
            if (logger.isLoggable(Level.FINEST))
                logger.finest("Dynacache: invalidated[" + key + "]");
        }
        else
        {
            // Unlike the distributed map, this removes only keys equal to the given key or whose
            // first token equals it, ignoring case. A later token such as the "u1" in "s1;u1"
            // matches nothing here.
            synchronized (map)
            {
                Set<String> ts = map.keySet();
                // Keys are collected first and removed afterwards, because removing from the map
                // while iterating its key set would throw ConcurrentModificationException.
                LinkedList<String> delKeys = new LinkedList<String>();
                for (String str : ts)
                {
                    if (str.equalsIgnoreCase(key) || str.split(";")[0].equalsIgnoreCase(key))
                    {
                        delKeys.add(str);
                    }
                }
                for (String delKey : delKeys)
                {
                    map.remove(delKey);
                }
            }
            if (logger.isLoggable(Level.FINEST))
                logger.finest("Map: invalidated[" + key + "]");
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(this.getClass().getName(), "invalidate", key);
    }
}
