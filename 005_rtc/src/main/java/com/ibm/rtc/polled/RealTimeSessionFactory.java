package com.ibm.rtc.polled;

import com.ibm.rtc.util.ServerAdmin;
import com.ibm.rtc.util.ServerAdminListener;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for {@link RealTimeSession}
 *
 * Creates new {@link RealTimeSession} instances if they don't already exist.
 *
 */
public class RealTimeSessionFactory {
	
	public static final String REPLICATED_SESSION_MODE = "replicatedSessionMode";
	public static final String NON_REPLICATED_SESSION_MODE = "nonReplicatedSessionMode";
		
	private static final String LOOP_BACK_TEST_PROP = "rtcLoopBackTestMode";
	private static boolean LOOP_BACK_TEST_MODE = false;
	
	
	private static final ServerAdmin adminUtil = ServerAdmin.getInstance();
	private static final ClusterListener clusterListener = new ClusterListener();
	private static final String serverName = adminUtil.getServerName();
	private static final Logger logger = Logger.getLogger(RealTimeSessionFactory.class.getName());

	private static boolean creationAllowed = true;
	
	/**
	 * Cache of live sessions by id, shared across the whole JVM; membership changes clear it in
	 * replicated mode.
	 */
	protected static final transient Map<String,RealTimeSession> dbBackedCache;
	
	protected static transient String realtimeFactoryMode = NON_REPLICATED_SESSION_MODE;
	
	/**
	 * Only the replicated mode can be set here; any other value leaves the mode as it is, and once
	 * replicated it cannot switch back. A null mode throws.
	 */
	public static void setRealtimeFactoryMode(String mode)
	{
		if (logger.isLoggable(Level.FINE)) { logger.fine("setRealtimeFactoryMode: MODE["+mode+"]");}
		if(mode.equalsIgnoreCase(REPLICATED_SESSION_MODE))
			realtimeFactoryMode = REPLICATED_SESSION_MODE;
	}

	static
	{
		if(System.getProperty(LOOP_BACK_TEST_PROP)!=null)
		{
			LOOP_BACK_TEST_MODE = System.getProperty(LOOP_BACK_TEST_PROP).equals("true");
			if(logger.isLoggable(Level.FINE) && LOOP_BACK_TEST_MODE)
			{
				if(logger.isLoggable(Level.FINE)){logger.fine("Realtime Collaboration System is operating in LOOPBACK TEST MODE");}
			}
		}
	
		// The cache must exist before the listener is registered, because a membership event
		// clears it.
		dbBackedCache = MapFactory.createMap();
		
		ServerAdmin.addListener(clusterListener);
	}
	
	 /**
	   * Get the session Id from the URI, which is the first path segment.
	   *  example: "/rtcollab/..." would return rtcollab. 
	   * @param uriString the URI, which must begin with "/"
	   * 
	   */
	public static String getIdFromURI(String uriString)
	{
		String result = null;
		
		if (uriString.startsWith("/")) {
			result = uriString.split("/")[1].trim();
		} else {
			throw new RuntimeException("uri["+uriString+"] does not begin with \"/\"");
		}
		
		return result;

	}

	public static RealTimeSession lookup(String sessionId)
	{
		RealTimeSession session = null;
		if(dbBackedCache.containsKey(sessionId))
		{
			session = dbBackedCache.get(sessionId);
			if(logger.isLoggable(Level.FINEST)){logger.finest("... lookup GOT session");}
		}
		else
		{
			if(logger.isLoggable(Level.FINEST)){logger.finest("... lookup NO session");}
		}
		return session;
	}
	
	/**
	 * Always builds a stateful session, whatever the factory mode, and does not add it to the
	 * cache.
	 */
	protected static RealTimeSession newInstance(String sessionId)
	{
		if (sessionId == null)
			throw new NullPointerException("Realtime sessionId is null");
		
		return new StatefulRealTimeSession(sessionId);
	}

	
	/**
	 * Double-checked creation: the unsynchronized get serves the common hit, and the second get
	 * under the lock keeps two threads from creating the same id. When creation is disallowed this
	 * returns null after logging a stack trace.
	 */
	public static RealTimeSession getInstance(String sessionId, String varToInit, String varName) throws InvalidFormatException
	{
		RealTimeSession session = null;
		
		if(isCreationAllowed())
		{
			if (sessionId == null)
				throw new NullPointerException("sessionId is null");
			
			try{
	
				session = dbBackedCache.get(sessionId);
				if (session == null) {
					synchronized (dbBackedCache) {
						session = dbBackedCache.get(sessionId);
						if (session == null) {
				
							
							session = createSessionFromId(sessionId);					
							
							// Add to our cache
							dbBackedCache.put(sessionId, session);
							
							if(logger.isLoggable(Level.FINE)){logger.fine("Created new RealTimeSession["+sessionId+"] ... we should only see this once per Id");}
						}
					}
				}
			}catch(ClassCastException cex)
			{
				logger.log(Level.WARNING, "Casting exception on realtime session", cex);
			}
			
			// Once varName is set, varToInit must be "list", "map" or "channel"; each container
			// starts with 10 attributes, and a channel has a 30000 ms timeout. If a
			// ClassCastException was caught above, session may be null here.
			if(varName!=null)
			{
				if("list".equals(varToInit))
				{
					session.addList(10, varName);
				}
				else if("map".equals(varToInit))
				{
					session.addMap(10, varName);
				}
				else if("channel".equals(varToInit))
				{
					session.addChannel(10, varName,30000);
				}
				else
				{
					throw new IllegalArgumentException("type["+varToInit+"] is not valid");	
				}
			}
		}
		else
		{
			logger.log(Level.WARNING, "FATAL ERROR:  Attempting to get an instance of a RealTimeSession where one is not allowed");
			Thread.dumpStack();
			
		}
		return session;
	}
	
	@Deprecated
	public static RealTimeSession getProxyInstance(String sessionId)
	{
		return new ProxiedRealTimeSession(sessionId, "localhost");
	}
	
	/**
	 * Cannot fail on format since no container is requested; creation failures still come back as
	 * null.
	 */
	public static RealTimeSession getInstance(String sessionId)
	{
		RealTimeSession session = null;
		try { 
			session = RealTimeSessionFactory.getInstance(sessionId, null, null);
		}
		catch(InvalidFormatException ife)
		{
			ife.printStackTrace();
		}
		
		return session;
	}
	
	public static RealTimeSession getInstanceWithList(String sessionId, String listName) throws InvalidFormatException
	{
		return getInstance(sessionId, "list", listName);
	}
	
	public static RealTimeSession getInstanceWithMap(String sessionId, String mapName) throws InvalidFormatException
	{
		return getInstance(sessionId, "map", mapName);
	}
	
	public static RealTimeSession getInstanceWithChannel(String sessionId, String channelName) throws InvalidFormatException
	{
		return getInstance(sessionId, "channel", channelName);
	}
	
	public static void deleteAllSesions()
	{
	}
	
	/**
	 * The session is marked unsaveable before removal, so a holder of the old reference should not
	 * persist it again.
	 */
	public static void deleteSession(String id)
	{
	    synchronized(dbBackedCache)
	    {
	        RealTimeSession rts = lookup(id);
	        if(rts!=null)
	        {
	            rts.setSaveable(false);
	            dbBackedCache.remove(id);
	            if(PersistenceManager.isPersistencEnabled())
	                PersistenceManager.createPersistenceManager().deleteSession(id);
	        }
	    }
	}
	
	/**
	 * Retrieve the loopback test mode flag, set through the rtcLoopBackTestMode system property.
	 * @return If the current RTC has loopback test mode enabled
	 */
	@Deprecated
	public static boolean isLoopBackMode()
	{
		return LOOP_BACK_TEST_MODE;
	}
	
	public static boolean isCreationAllowed()
	{
		return creationAllowed;
	}
	
	public static void setCreationAllowed(boolean b)
	{
		creationAllowed = b;
	}
	
	private static RealTimeSession createSessionFromId(String sessionId)
	{
		RealTimeSession session = null;
		
		if (realtimeFactoryMode.equalsIgnoreCase(NON_REPLICATED_SESSION_MODE)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("NON_REPLICATED_SESSION_MODE: Creating Stateful realtime session ["+sessionId+"]");
			}
			
			session = new StatefulRealTimeSession(sessionId);
		}
		else {
			String server = null;
			
			// Asks the cluster admin for the least loaded server to own this session.
			server = adminUtil.getTargetServer(sessionId, "LEAST_LOADED_SERVER");
			
			// If we have a valid server, and it is not the current server, then create a proxy session
			if (server != null && !serverName.equalsIgnoreCase(server)) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("REPLICATED_SESSION_MODE:Creating proxied reatime session ["+sessionId+"] for server ["+server+"] localNode["+serverName+"]");
				}
				
				session = new ProxiedRealTimeSession(sessionId, server);
			}
			else {
				// either there is no target server or this is the target.
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("REPLICATED_SESSION_MODE: Creating Stateful realtime session ["+sessionId+"]");
				}
				
				session = new StatefulRealTimeSession(sessionId);
			}
				
		}
		return session;

	}
	
	/**
	 * Handler for Cluster Admin new members added to the cluster
	 * @param memberName
	 * @see com.ibm.rtc.util.ServerAdminListener#clusterMemberAdded(java.lang.String)
	 */
	public static void processMemberAdded(String memberName) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(RealTimeSessionFactory.class.getName(),"processMemberAdded: member[" + memberName + "]");		
		}
		
		// In replicated mode the session to server mapping may be out of date, so clear the map.
		if(RealTimeSessionFactory.realtimeFactoryMode.equalsIgnoreCase(RealTimeSessionFactory.REPLICATED_SESSION_MODE)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("processMemberAdded - Clearing out session map.");
			}

			dbBackedCache.clear();
		}
			
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(RealTimeSessionFactory.class.getName(),"processMemberAdded: member[" + memberName + "]");		
		}
	}

	/**
	 * Handler for Cluster Admin to remove a current member of the cluster.
	 * @param memberName
	 * @see com.ibm.rtc.util.ServerAdminListener#clusterMemberRemoved(java.lang.String)
	 */
	public static void processMemberRemoved(String memberName) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(RealTimeSessionFactory.class.getName(),"processMemberRemoved: member[" + memberName + "]");		
		}
		
		// When a member leaves, the map will be out of date, clear it out.
		// Only implement if mode is set properly
		if(realtimeFactoryMode.equalsIgnoreCase(REPLICATED_SESSION_MODE))
		{
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("processMemberRemoved - Clearing out session map.");
			}

			dbBackedCache.clear();
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(RealTimeSessionFactory.class.getName(),"processMemberRemoved: member[" + memberName + "]");		
		}
	}
	
	public static class ClusterListener implements ServerAdminListener
	{

		/**
		 * Forwards cluster member additions to the factory
		 * @param member
		 * @see com.ibm.rtc.util.ServerAdminListener#clusterMemberAdded(java.lang.String)
		 */
		public void clusterMemberAdded(String member) {
			processMemberAdded(member);
		}

		/**
		 * Forwards cluster member removals to the factory
		 * @param member
		 * @see com.ibm.rtc.util.ServerAdminListener#clusterMemberRemoved(java.lang.String)
		 */
		public void clusterMemberRemoved(String member) {
			processMemberRemoved(member);
		}
		
	}
	
	public static String getRealtimeFactoryMode()
	{
		return realtimeFactoryMode;
	}
}
