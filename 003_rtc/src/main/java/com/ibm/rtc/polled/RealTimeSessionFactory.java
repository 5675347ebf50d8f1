package com.ibm.rtc.polled;

import com.ibm.rtc.util.ServerAdmin;
import com.ibm.rtc.util.ServerAdminListener;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class responsible for creating, locating and deleting RealTimeSessions.
 */

public class RealTimeSessionFactory 
{
	/**
	 * Constant indicating that the RealTimeSessionFactory is operating in the replicatedSessionMode
	 * Session mode means that RealtimeSessions are replicated between nodes in a cluster.
	 * Session instances are proxied on servers that do not own the actual http session that the RealtimeSession
	 * is linked to.
	 */
	public static final String REPLICATED_SESSION_MODE = "replicatedSessionMode";
	
	/**
	 * Constant indicating that the RealTimeSessionFactory is operating in the NON_REPLICATED_SESSION_MODE
	 * In this mode, all RealTimeSessions are created on the local server.
	 * This is the default mode.
	 */
	public static final String NON_REPLICATED_SESSION_MODE = "nonReplicatedSessionMode";

	/* loop back test mode */
	private static final String LOOP_BACK_TEST_PROP = "rtcLoopBackTestMode";
	/**
	 * Set once in the static block and only true when the system property is exactly "true"; any
	 * other value, or an absent property, leaves it false.
	 */
	private static boolean LOOP_BACK_TEST_MODE = false;
	
	/* server admin utility */
	private static final ServerAdmin adminUtil = ServerAdmin.getInstance();
	
	/* cluster listener */
	private static final ClusterListener clusterListener = new ClusterListener();
	
	/* server name */
	private static final String serverName = adminUtil.getServerName();
	
	/* logger */
	private static final Logger logger = Logger.getLogger(RealTimeSessionFactory.class.getName());
	
	/* realtime factory mode */
	protected static transient String realtimeFactoryMode = NON_REPLICATED_SESSION_MODE; 
	
	static {
		if (null != System.getProperty(LOOP_BACK_TEST_PROP)) {
			LOOP_BACK_TEST_MODE = System.getProperty(LOOP_BACK_TEST_PROP).equals("true");
			if (logger.isLoggable(Level.FINE) && LOOP_BACK_TEST_MODE == true) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Realtime Collaboration System is operating in LOOPBACK TEST MODE");
				}				
			}
		}
	}
	
	/* main map of dbUri sessionId to real-time sessions */
	protected static final transient Map<String, RealTimeSession> dbBackedCache = MapFactory.createMap();
	
	static {
		ServerAdmin.addListener(clusterListener);
	}
	
	
	/**
	 * This method can be used to configure whether or not the Realtime factory will attempt to 
	 * replicate sessions (RealtimeSessions) between servers in a cluster.  
	 * @param mode
	 */
	public static void setRealtimeFactoryMode(String mode) {
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("setRealtimeFactoryMode: MODE["+mode+"]");
	    }
	    // Compared without regard to case. Any value other than the replicated mode is ignored and
	    // the current mode is kept; a null mode throws.
	    if(mode.equalsIgnoreCase(REPLICATED_SESSION_MODE)) {
	        realtimeFactoryMode = REPLICATED_SESSION_MODE;
	    }
	}
	
    /**
     * Globally unique session Id based on uri starting with / and remove it
     * @param uri the uri, starting with /
     * @return globally unique session Id
     */
    public static String getIdFromURI(String uri) {
		String sessionId = null;
    	if (uri.startsWith("/")) {
    		// Only the first path segment is used and trimmed: "/abc/def" gives "abc". "/" alone
    		// has no segment after splitting, so indexing it throws.
    		sessionId = uri.split("/")[1].trim();
		} else {
			throw new RuntimeException("uri[" + uri + "] does not begin with \"/\"");
		}
    	return sessionId;
    }

    /**
     * @param id
     *            the unique session id.
     * @return realtime session with this sessionId.
     */
	public static RealTimeSession lookup(String id) {		
		return dbBackedCache.get(id);
	}
	
	/**
	 * @param id the globally unique session id
	 * @return new RealTime session based on sessionId
	 */
	protected static RealTimeSession newInstance(String id) {
        if(id == null) {
            throw new NullPointerException("Realtime sessionId is null");
        }
		return new StatefulRealTimeSession(id);
	}
	
	/**
	 * Fetches realtime session instance for this unique session id
	 * @param id the globally unique session id.
	 * @param identifyProperty type of collection property to add to realtime session
	 * @param identifyId id of collection to create for this real time session
	 * @return a real time session.
	 */
	public static RealTimeSession getInstance(String id, String identifyProperty, String identifyId) throws InvalidFormatException {
		RealTimeSession newRealTimeSession = null;
                if(id == null) {
                    throw new NullPointerException("sessionId is null");
                }
                
		try {
			// Double-checked creation: the first read skips the lock when the session exists, and
			// the second read inside the lock keeps two threads from each creating and storing a
			// session for the same id.
			newRealTimeSession = dbBackedCache.get(id);
			if (newRealTimeSession == null) {
				synchronized (dbBackedCache){
					newRealTimeSession = dbBackedCache.get(id);
					if (newRealTimeSession == null){
						
					    // factory progammed by mode
					    newRealTimeSession = createSessionFromId(id);

						dbBackedCache.put(id, newRealTimeSession);
						if (logger.isLoggable(Level.FINE)) {
						    logger.fine("Created new RealTimeSession["+id+"] ... we should only see this once per Id");
						}
					}
				}
			}
		} catch (ClassCastException ex) {
			logger.log(Level.WARNING,  "Casting exception on realtime session", ex);
		}

        // A collection is added only when identifyId is given. The type must be "list", "map" or
        // "channel", otherwise the call throws, and it is added on every call, not only when the
        // session is new.
        if (identifyId != null) {
	        if ("list".equals(identifyProperty)) {
	       		newRealTimeSession.addList(10, identifyId);				
	    	} else if ("map".equals(identifyProperty)) {
	    		newRealTimeSession.addMap(10, identifyId);		    		
	    	} else if ("channel".equals(identifyProperty)) {		    		
	    		newRealTimeSession.addChannel(10, identifyId, 30000);
	    	} else {
	    		throw new IllegalArgumentException("type[" + identifyProperty + "] is not valid");
	    	}                
        }
        
        return newRealTimeSession;
	}
	
	/**
	 * @param uri to proxy on this server
	 * @return
	 */
	@Deprecated
	public static RealTimeSession getProxyInstance(String uri) {
		return new ProxiedRealTimeSession(uri, "localhost");
	}
	
	/**
	 * An InvalidFormatException is printed and null is returned, so callers must handle a null
	 * session.
	 */
	public static RealTimeSession getInstance(String id){
		RealTimeSession ret = null;
		try{
			ret =  getInstance(id, null, null);
		}catch(InvalidFormatException ife){
			ife.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * This method is provided as a simple API to obtain a pre-seeded
	 * RealTimeSession object.  This method will fetch the RealTimeSession
	 * associated with the parameterized <code>sessionId</code>, and then
	 * add a new RTC.list object with the parameterized <code>listId</code>.
	 * <p>
	 * @param sessionId Unique Identifier of the session (http or ejb) to be collaborated upon
	 * @param listId Unique Identifier of the List to be added to the session
	 */
	public static RealTimeSession getInstanceWithList(String sessionId, String listId) throws InvalidFormatException {
		return getInstance(sessionId, "list", listId);
	}
	
	/**
	 * This method is provided as a simple API to obtain a pre-seeded
	 * RealTimeSession object.  This method will fetch the RealTimeSession
	 * associated with the parameterized <code>sessionId</code>, and then
	 * add a new RTC.map object with the parameterized <code>mapId</code>.
	 * <p>
	 * @param sessionId Unique Identifier of the session (http or ejb) to be collaborated upon
	 * @param mapId Unique Identifier of the Map to be added to the session
	 */
	public static RealTimeSession getInstanceWithMap(String sessionId, String mapId) throws InvalidFormatException {
		return getInstance(sessionId, "map", mapId);
	}
	
	/**
	 * This method is provided as a simple API to obtain a pre-seeded
	 * RealTimeSession object.  This method will fetch the RealTimeSession
	 * associated with the parameterized <code>sessionId</code>, and then
	 * add a new RTC.channel object with the parameterized <code>channelId</code>.
	 * <p>
	 * @param sessionId Unique Identifier of the session (http or ejb) to be collaborated upon
	 * @param channelId Unique Identifier of the Channel to be added to the session
	 */
	public static RealTimeSession getInstanceWithChannel(String sessionId, String channelId) throws InvalidFormatException {		
		return getInstance(sessionId, "channel", channelId);		
	}
	
	
	public static void deleteAllSesions() {
	}
		
	/**
	 * Deletes session from memory and persistence using Session Id
	 * @param id a unique session id.
	 */
	public static void deleteSession(String id) {
		synchronized(dbBackedCache) {
			RealTimeSession session = RealTimeSessionFactory.lookup(id);
			// The session is marked unsaveable before it leaves the cache, so it is not written
			// out again after removal; persisted state is then deleted only when persistence is
			// enabled.
			if (session != null) {
			    session.setSaveable(false);
 	    		dbBackedCache.remove(id);
 	    		if(PersistenceManager.isPersistencEnabled()) {
 	    		    PersistenceManager persistence = PersistenceManager.createPersistenceManager();
 	    		    persistence.deleteSession(id);
 	    		}
			}
		}
	}
	
	
	@Deprecated
	public static boolean isLoopBackMode() {
		return LOOP_BACK_TEST_MODE;
	}
	
	//
	// called to create new sessions.
	private static RealTimeSession createSessionFromId(String id) {
	    RealTimeSession realTimeSession = null;

	    // Factory mode to support non-replication of sessions
	    if(realtimeFactoryMode.equalsIgnoreCase(NON_REPLICATED_SESSION_MODE)) {
	        if (logger.isLoggable(Level.FINE)) {
                logger.fine("NON_REPLICATED_SESSION_MODE: Creating Stateful realtime session ["+id+"]");
            }
            realTimeSession = new StatefulRealTimeSession(id);            
	    } else {
	        
    	    String urilockedServerName = adminUtil.getTargetServer(id);
    	    if (urilockedServerName != null && !serverName.equalsIgnoreCase(urilockedServerName)) {
    	      //create a proxy realtime session
    	        if (logger.isLoggable(Level.FINE)) {
                    logger.fine("REPLICATED_SESSION_MODE:Creating proxied reatime session ["+id+"]"
                        + " for server [" +urilockedServerName+ "] localNode[" + serverName + "]");
                }
    	        realTimeSession = new ProxiedRealTimeSession(id, urilockedServerName);
    	    } else {
    	      if (logger.isLoggable(Level.FINE)) {
                  logger.fine("REPLICATED_SESSION_MODE: Creating Stateful realtime session ["+id+"]");
              }
              realTimeSession = new StatefulRealTimeSession(id); // types will be added further down
          }
	    }
		return realTimeSession;
	}

	
    public static class ClusterListener implements ServerAdminListener {

        public void clusterMemberAdded(String memberName) {
            RealTimeSessionFactory.processMemberAdded(memberName);
        }

        public void clusterMemberRemoved(String memberName) {
            RealTimeSessionFactory.processMemberRemoved(memberName);
        }
    }
    
    public static void processMemberAdded(String memberName) {
        if(logger.isLoggable(Level.FINEST)) {
            logger.entering(RealTimeSessionFactory.class.getName(), "processMemberAdded: member["+memberName+"]");
        }
        
        // In replicated mode, which node owns a session can change when membership changes, so the
        // whole cache is dropped and sessions are rebuilt on the next lookup against the new
        // owners.
        if(realtimeFactoryMode.equalsIgnoreCase(REPLICATED_SESSION_MODE)) {
            // clear map on addition of member 
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("processMemberAdded - Clearing out session map.");
            }
            dbBackedCache.clear();            
        }
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.exiting(RealTimeSessionFactory.class.getName(), "processMemberAdded: member["+memberName+"]");
        }
    }
    
    public static void processMemberRemoved(String memberName) {
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.entering(RealTimeSessionFactory.class.getName(), "processMemberRemoved: member["+memberName+"]");
        }
        if(realtimeFactoryMode.equalsIgnoreCase(REPLICATED_SESSION_MODE)) {            
            // clear map on removal of member 
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("processMemberRemoved - Clearing out session map.");
            }
            dbBackedCache.clear();            
        }
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.exiting(RealTimeSessionFactory.class.getName(), "processMemberRemoved: member["+memberName+"]");
        }
    }

}
