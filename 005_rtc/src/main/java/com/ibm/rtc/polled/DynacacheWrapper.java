/*
 * Presents a DistributedMap looked up through JNDI as a Map of RealTimeSession objects, shared as
 * one lazily created instance. put stores each session with an inactivity timeout and a common
 * dependency id, then announces it active through MessagingBridge. get falls back to the
 * PersistenceManager on a cache miss, but only when this server is the session's target. The
 * instance registers itself as the map's invalidation listener, so an evicted session reaches
 * fireEvent, which saves it as dormant and announces it dormant; remove only invalidates and
 * leaves that work to the listener.
 */
package com.ibm.rtc.polled;

import com.ibm.rtc.util.ServerAdmin;
import com.ibm.rtc.messaging.MessagingBridge;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.websphere.cache.InvalidationEvent;
import com.ibm.websphere.cache.InvalidationListener;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

public class DynacacheWrapper implements Map<String, RealTimeSession>, InvalidationListener {
	 
	private static final Logger logger = Logger.getLogger(DynacacheWrapper.class.getName());
	public final static String RTC4WEB_CACHE = "services/cache/rtc4web";
	/**
	 * Wrapped in an array because the DistributedMap put takes dependency ids as Object[]; clear()
	 * invalidates by element 0, which drops every entry stored through put in one call.
	 */
	final static Object[] RTC4WEB_CACHE_INVALIDATIONID = new Object[]{"rtc4webCacheInvalidationId"};
	private static final int INACTIVITY_TIMEOUT = 180;
	private static final long PERIODIC_SAVE_TIME = 3 * 60000;  // 3 minutes
	private static Map<String, RealTimeSession> singleton = null;
	/**
	 * Lock guarding the lazy creation of singleton in createMap, so concurrent first callers never
	 * create two wrappers or register two listeners.
	 */
	private static Object mutex = new Object();
	private static final ServerAdmin clusterUtility = ServerAdmin.getInstance();
	private static final String serverName = clusterUtility.getServerName();
	private static final String serverId = clusterUtility.getServerId();
	
	private final DistributedMap dmap;
	private final PersistenceManager persistenceManager;
	
	/**
	 * Looks up the cache through JNDI on the first call only; later calls return the same
	 * instance. A failed lookup throws and leaves singleton null, so the next call tries again.
	 */
	public static Map<String, RealTimeSession> createMap() throws Exception {
		synchronized (mutex) {
			if (singleton == null) {
		        InitialContext ctx = new InitialContext();  
		        DistributedMap map = (DistributedMap) ctx.lookup(RTC4WEB_CACHE);
		        singleton = new DynacacheWrapper(map);
				if (logger.isLoggable(Level.FINEST))
					logger.finest("MapFactory.createMap(): using DynacacheWrapper - DistriubutedMap");
			}
	      }
        return singleton;
    }
		
	protected DynacacheWrapper(final DistributedMap dmap){
		this.dmap = dmap;
		// persistenceManager stays null when persistence is disabled; get and saveSession check
		// isPersistencEnabled before using it.
		if (PersistenceManager.isPersistencEnabled())
			persistenceManager = PersistenceManager.createPersistenceManager();
		else
			persistenceManager = null;
		
		if (dmap.enableListener(true)) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("DistributedMap - Listener support was successfully enabled.");
		} else {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("DistributedMap - DistributedMap is configured to use the listener's J2EE context for event notification - the " +
						   "caller's thread context will be used for event notification.");
		}
		
		// Registers this object so the cache calls fireEvent on invalidations; the boolean result
		// is only logged, and construction goes ahead either way.
		boolean registeredListener = dmap.addInvalidationListener(this);
		if (logger.isLoggable(Level.FINEST))
			logger.finest("DistributedMap - DynacacheWrapper(): addInvalidationListener() enabled[" + registeredListener + "]");
	}

	@Override
	public void clear() {
		// Invalidating by the shared dependency id makes each entry pass through fireEvent before
		// clear() empties the map.
		dmap.invalidate(RTC4WEB_CACHE_INVALIDATIONID[0], true);
		this.dmap.clear();
	}
	
	@Override
	public boolean containsKey(Object arg0) {
		return this.dmap.containsKey(arg0);
	}
	@Override
	public boolean containsValue(Object arg0) {
		return this.dmap.containsValue(arg0);
	}
	@Override
	public Set entrySet() {
		return this.dmap.entrySet();
	}
	@Override
	public boolean equals(Object arg0) {
		return this.dmap.equals(arg0);
	}
	@Override
	public RealTimeSession get(Object arg0) {
		// Set only when persistence returns a session, which is then stored through this.put.
		StatefulRealTimeSession fromDb = null;
		Object newDbSession = null;
		// attempt to pull the session from cache
		if (this.dmap.get(arg0) == null)
			// synch & check again
			synchronized(this.dmap) {
				// Checked again under the map's lock so two threads missing the same id do not
				// both load it from persistence and put it twice.
				if (this.dmap.get(arg0) == null) {
					// we have session id in arg0
					String targetServerName = clusterUtility.getTargetServer((String) arg0, "LEAST_LOADED_SERVER");
					String targetServerId = clusterUtility.getTargetServer((String) arg0, "LEAST_LOADED_SERVER");
					// Matching either the server name or the server id is enough to load the
					// session here; otherwise this server does nothing and get returns null.
					if (serverName.equalsIgnoreCase(targetServerName) || serverId.equalsIgnoreCase(targetServerId)){
						if (PersistenceManager.isPersistencEnabled()) {
							if ((fromDb = persistenceManager.get(arg0.toString())) != null) {
								// add the RealTimeSession to the cache
									this.put((String) arg0, fromDb);
								if (logger.isLoggable(Level.FINE))
									logger.fine("RealTimeSession[" + arg0 + "] pulled from DB, added to cache");
							} else {
								if (logger.isLoggable(Level.FINE))
									logger.fine("RealTimeSession[" + arg0 + "] not in DB or cache, factory will create new RealTimeSession[" + arg0 + "]");
							}
						} else {
							if (logger.isLoggable(Level.FINE))
								logger.fine("RealTimeSession[" + arg0 + "] not enabled for persistence, factory to create new RealTimeSession[" + arg0 + "]");
						}
					} else {
						// did not handle the get here...
						if (logger.isLoggable(Level.FINE))
							logger.fine("RealTimeSession[" + arg0 + "] is not handled on localServer[" + serverName + 
									"], Session is on targetServer[" + targetServerName + "]");
					}
				}
			}
		
		// Deserialization will clear listeners - re-add the UpdateController
		RealTimeSession inCache = (RealTimeSession) this.dmap.get(arg0);
		// The cache is read once more after the load attempt, so the result covers an entry put by
		// this thread or by another thread.
		if (inCache != null) {
			if (inCache.getUpdateListeners() != null) {
				// A null list and an empty list are both treated as "no listeners", and
				// UpdateController is added only then, so a session that already has listeners is
				// left as it is.
				if (inCache.getUpdateListeners().size() == 0) {
					inCache.addUpdateListener(UpdateController.getInstance());
					if (logger.isLoggable(Level.FINE))
						logger.fine("... pulled from serialization, update controller added");
				}
			} else {
				inCache.addUpdateListener(UpdateController.getInstance());
				if (logger.isLoggable(Level.FINE))
					logger.fine("... pulled from serialization, update controller added");
			}
		}
		
		if (inCache != null)
			// not null so log the current debug state
			if (logger.isLoggable(Level.FINEST))
				logger.log(Level.FINEST,"Debug", new Throwable());
		
		return inCache;
	}

	@Override
	public RealTimeSession put(String arg0, RealTimeSession arg1) {
		final String sourceClass = DynacacheWrapper.class.getName();
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(sourceClass,"put");
		}
		RealTimeSession result = null;
		
		// configure customized cache for invalidation values
		Object prevObj = this.dmap.put(arg0, arg1, Integer.MAX_VALUE,
				Integer.MAX_VALUE, INACTIVITY_TIMEOUT,
				1, RTC4WEB_CACHE_INVALIDATIONID);
		// Returns the previous value for the key, or null when the key was new, as Map.put
		// requires.
		result = (RealTimeSession) prevObj;
		
		// save handled by the invalidation listener on inactive timeout
		RealTimeSession rtcSession = arg1;
		
		// The RealTimeSession is in the cache, send the active notification
		MessagingBridge.getInstance().sendSessionActive(rtcSession.getId(),System.currentTimeMillis());
		if (logger.isLoggable(Level.FINER))
			{
			logger.finer("... sent session[" + rtcSession.getId() + "] ACTIVE via MessagingBridge...");
			}
		
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(sourceClass,"put");
		}
		return result;
	}

	@Override
	public int hashCode() {
		return this.dmap.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return this.dmap.isEmpty();
	}

	@Override
	public Set keySet() {
		return this.dmap.keySet();
	}

	@Override
	public void putAll(Map arg0) {
		this.dmap.putAll(arg0);
	}

	@Override
	public RealTimeSession remove(Object arg0) {
		final String sourceClass = DynacacheWrapper.class.getName();
		// Always returns null: the value is not read before invalidation, and any save happens
		// later in fireEvent when the cache reports the entry gone.
		RealTimeSession result = null;
		
		// we send the invalidate, save (if needed), and when the cache removes the session the listener picks it up
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(sourceClass,"remove - pre-invalidate");
		}
		// Invalidation goes through the cache, so the registered listener receives the removed
		// session.
		this.dmap.invalidate(arg0);
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(sourceClass,"remove - post-invalidate");
		}
		return result;
	}

	@Override
	public int size() {
		return this.dmap.size();
	}

	@Override
	public Collection values() {
		return this.dmap.values();
	}

	

	/**
	 * Starts a new thread for each call with no pool or join, so fireEvent returns before the save
	 * finishes.
	 */
	private void asyncSaveSession(final StatefulRealTimeSession session, final boolean remainActive) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				saveSession(session, remainActive);
		}
		}).start();

	}
	
	private void saveSession(StatefulRealTimeSession session, boolean remainActive) {
		long current = System.currentTimeMillis();
		// Ages in milliseconds, logged as whole seconds; for example, a session modified 95,500 ms
		// ago logs as change[95]s.
		long sessionChangeAge = current - session.getLastModified();
		long sessionUpdateAge = current - session.getLastObserved();
		String sessionId = session.getId();
		String debugString = remainActive ? "ACTIVE_SAVE" : "DORMANT_SAVE";
		if (logger.isLoggable(Level.FINE))
			logger.fine(debugString + " id [" + sessionId + "] change[" + sessionChangeAge/1000 + "]s update[" + sessionUpdateAge/ 1000 + "]s");
		long timeInDb = 0;
		// timeInDb is set only when FINE is enabled, and the elapsed time is logged only under
		// that same check, so the logged duration always has a real start.
		if (logger.isLoggable(Level.FINE)) {
			timeInDb = System.currentTimeMillis();
		    logger.fine("... start " + debugString + " session[" + session.getId() + "]...");
		}
		if (session.isSaveable() && PersistenceManager.isPersistencEnabled()) {
			boolean saved = persistenceManager.save(session, remainActive);
			if (saved) {
				// Only a final (dormant) save drops the session from SessionUpdateCache and sends
				// DORMANT; a save with remainActive true leaves both untouched.
				if (!remainActive) {
					// remove the session from the update cache
					SessionUpdateCache.getInstance().removeSessionId(session.getId());
					if (logger.isLoggable(Level.FINE))
						logger.fine("... removed session[" + session.getId() + "] from UpdateCache...");
					MessagingBridge.getInstance().sendSessionDormant(session.getId(),System.currentTimeMillis());
					if (logger.isLoggable(Level.FINER))
					{
						logger.finer("... sent session[" + session.getId() + "] DORMANT via MessagingBridge...");
					}
				}
			} else {
				// A failed save sends no DORMANT notification and keeps the session in
				// SessionUpdateCache.
				if (logger.isLoggable(Level.WARNING))
					logger.warning(MsgUtil.get("warn_RTC4WEB_8", session.getId(), INACTIVITY_TIMEOUT));
			}
		} else {
			// not saveable.  Deleted, or no persistence.  Just send the dormant notification
			if (logger.isLoggable(Level.FINE))
				logger.fine("... not saving session[" + session.getId() + "] marked as not saveable.  Deleted, or no persistence.");
			// Unlike the successful save path, this branch sends DORMANT without removing the
			// session from SessionUpdateCache.
			MessagingBridge.getInstance().sendSessionDormant(session.getId(),System.currentTimeMillis());
		}
		if (logger.isLoggable(Level.FINE)){
			long timeInDbStoped = System.currentTimeMillis();
			logger.fine("... end " + debugString + " time[" + (timeInDbStoped - timeInDb)  + "] session[" + session.getId() + "]");
		}
	}
	
	/* track the session removal if of type StatefulSession before it is removed */
	@Override
	public void fireEvent(InvalidationEvent arg0) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "fireEvent", arg0.getCacheName());
		// Only events from this cache name are handled; any other cache name logs a warning and
		// nothing else.
		if (arg0.getCacheName().equals(RTC4WEB_CACHE)) {
			if (arg0.getValue() instanceof StatefulRealTimeSession) {
				StatefulRealTimeSession realTimeSession = (StatefulRealTimeSession) arg0.getValue();
				// Cause 1 saves on the calling thread and cause 6 on a new thread, both as
				// dormant; every other cause is only logged.
				switch (arg0.getCauseOfInvalidation()){
				case 1:
					if (logger.isLoggable(Level.FINE))
				    	logger.fine("... removed session[" + realTimeSession.getId() + "] from SessionCache...");
					saveSession(realTimeSession, false);
					break;
				case 6:
					if (logger.isLoggable(Level.FINE))
				    	logger.fine("... removed session[" + realTimeSession.getId() + "] from SessionCache...");
					asyncSaveSession(realTimeSession, false);
					break;
				default:
					if (logger.isLoggable(Level.FINE))
						logger.fine("InvalidationEvent - did not handle cause[" + arg0.getCauseOfInvalidation() + "]");
					break;
				}
			} else {
				// Stays empty when the event has no value, so the log line reads object[].
				String classname = "";
				if (arg0.getValue() != null)
					classname = arg0.getValue().getClass().getName();
				if (logger.isLoggable(Level.FINE))
					logger.fine("InvalidationEvent - did not handle object[" + classname + "]");
			}

		} else 
			logger.warning(MsgUtil.get("warn_RTC4WEB_9", arg0.getCacheName()));
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "fireEvent");
	}
}
