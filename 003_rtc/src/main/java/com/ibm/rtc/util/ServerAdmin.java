/*
 * Gives one process-wide view of the server's cell, node, cluster and routing facts. getInstance
 * picks the implementation once: the standalone one when the test-mode property is set, or when
 * the WAS one cannot be built; otherwise the WAS one. A static list of listeners is kept for
 * cluster membership changes.
 */
package com.ibm.rtc.util;

import com.ibm.rtc.polled.MsgUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public abstract class ServerAdmin {
	private static final Logger logger = Logger.getLogger(ServerAdmin.class.getName());
	/**
	 * Marked volatile so a thread that passes the unlocked null check in getInstance sees a fully
	 * constructed object.
	 */
	private volatile static ServerAdmin instance = null;
	private static Object lock = new Object();

	private static final String TEST_MODE_PROP = "rtcUnitTestMode";

	/**
	 * Every change goes through a lock on the list itself. A null listener is skipped, a duplicate
	 * is added again, and remove drops only the first match.
	 */
	protected static final List<ServerAdminListener> listeners = new ArrayList<ServerAdminListener>(10);

	public static void addListener( ServerAdminListener listener ) {
		synchronized( listeners ) {
			if( listener != null ) {
				listeners.add( listener );
			}
		}
	}

	public static void removeListener( ServerAdminListener listener ) {
		synchronized( listeners ) {
			if( listener != null ) {
				listeners.remove( listener );
			}
		}
	}

	public static ServerAdmin getInstance() {

		if( instance == null ) {
			synchronized (lock) {
				if( instance == null ) {
					// Only the presence of the property matters; any value, even an empty one,
					// selects the standalone version.
					if (System.getProperty(TEST_MODE_PROP) != null) {
						instance = new ServerAdminStandaloneImpl();
					}
					else {
						try {
							// Any Throwable from this constructor, including a linkage error, is
							// caught below, so getInstance always returns an instance.
							instance = new ServerAdminWASImpl();
						} catch(Throwable t) {
							// fall back to the standalone implementation
							instance = new ServerAdminStandaloneImpl();
							logger.severe( MsgUtil.get("err_RTC4WEB_25"));
						}
					}
				}
			}
		}

		return instance;
	}

	abstract public String getCellName();
	abstract public String getNodeName();
	abstract public String getServerName();
	abstract public String getServerType();

	abstract public String getProcessType();

	abstract public boolean isClusteredServer();
	abstract public String getClusterName();
	abstract public boolean isManagedNode();

	abstract public int getNumberClusteredNodes();

	abstract public boolean isLocalRequest(String fullPath);
	abstract public boolean isServerActive(String server);
	abstract public String getTargetServer(String targetClusterToRedirect);
	abstract public String getSessionIdCookieName();

	/** The id of this server among the members; a server is known by its name. */
	public String getServerId() {
		return getServerName();
	}

	/** The member that owns a session id, the same on every node; a server alone owns every session. */
	public String getTargetServer(String sessionId, String policy) {
		// The policy argument is not read here. The session id goes to the one-argument lookup,
		// and a null answer falls back to this server's own name.
		String server = getTargetServer(sessionId);
		return server != null ? server : getServerName();
	}
}
