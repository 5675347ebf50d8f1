/*
 * Reads this server's WebSphere configuration once at construction and answers questions about the
 * server and its cluster. From server.xml it takes the server name, the cluster name and the
 * session cookie name, and from cluster.xml it takes the cluster members. It then builds a sorted
 * map of the active members and registers an observer that adds or removes entries as cluster
 * events arrive. Requests are assigned to a member by hashing a string and taking it modulo the
 * active-member count, so servers that see the same sorted member set pick the same target.
 */
package com.ibm.rtc.util;

import com.ibm.rtc.polled.MsgUtil;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.models.config.applicationserver.ApplicationServer;
import com.ibm.websphere.models.config.applicationserver.webcontainer.Cookie;
import com.ibm.websphere.models.config.applicationserver.webcontainer.SessionManager;
import com.ibm.websphere.models.config.applicationserver.webcontainer.WebContainer;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.cluster.ClusterService;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.cluster.adapter.IdentityMapping;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.resource.Resource;

public class ServerAdminWASImpl extends ServerAdmin {

	private static final Logger logger = Logger.getLogger(ServerAdminWASImpl.class.getName()) ;
	private static final AdminService adminService = AdminServiceFactory.getAdminService() ;
	private static final ClusterService clusterService = ClusterServiceFactory.getClusterService() ;
	private String cellName = null ;
	private String nodeName = null ;
	private String clusterName = null ;
	private String serverName = null ;
	private String processType = null ;
	private String serverType = null ;
	/**
	 * Default cookie name, kept when no SessionManager is found or when reading the configuration
	 * fails.
	 */
	private String sessionCookieName = "JSESSIONID" ;
	/**
	 * Every member named in cluster.xml, keyed by member name; the TreeMap keeps keys sorted, and
	 * events look up member objects here.
	 */
	private Map<String, ClusterMember> clusteredNodes = new TreeMap<String, ClusterMember>() ;
	/**
	 * Members counted for hashing; its sorted key order defines the bucket index, and routing
	 * reads and event updates synchronize on this map.
	 */
	private Map<String, ClusterMember> activeNodes = new TreeMap<String, ClusterMember>() ;
	private boolean isClusteredNode = false ;
	private ClusterObserver observer = new ClusterServerStatus () ;
	
	/**
	 * Any exception thrown while reading configuration or registering with the cluster service
	 * lands in the catch block, which leaves the server non-clustered with an empty activeNodes
	 * map; serverName and sessionCookieName may already have been set by then.
	 */
	protected ServerAdminWASImpl() {
		try { 
			Repository repository = (Repository)WsServiceRegistry.getService(this,  com.ibm.ws.runtime.service.Repository.class) ;
			if (repository != null) {
				Resource resource = repository.getConfigRoot().getResource(4, "server.xml") ;
				for(Object object : resource.getContents()) {
					
					if (logger.isLoggable(Level.FINEST)) logger.finest("Processing server.xml : class:[" + object.getClass() + "] String: [" + object.toString() + "]") ;
					
					if (object instanceof Server) {
						Server server = (Server) object ;
						clusterName = server.getClusterName() ;
						serverName = server.getName() ;
						
						if (logger.isLoggable(Level.FINE)) logger.fine("serverName=[" + serverName + "]");
						if (logger.isLoggable(Level.FINE)) logger.fine("clusterName=[" + clusterName + "]") ;
						
						// A non-null cluster name is the only thing that makes this server
						// clustered, which gates member collection and event registration below.
						if (clusterName != null) isClusteredNode = true ;
						
						for(Object servObj : server.getComponents()) {
							if (logger.isLoggable(Level.FINEST)) logger.finest("Processing component in server.xml : class:[" + servObj.getClass() + "] String: [" + servObj.toString() + "]") ;
							if (servObj instanceof ApplicationServer) {
								for( Object obj : ((ApplicationServer) servObj).getComponents()) {
									if (logger.isLoggable(Level.FINEST)) logger.finest("Processing appServerComponent in server.xml : class:[" + obj.getClass() + "] String: [" + obj.toString() + "]") ;
									if (obj instanceof WebContainer) {
										if (logger.isLoggable(Level.FINER)) logger.finer("Found a WebContainer instance processing services.") ;
										for(Object webObj : ((WebContainer) obj).getServices()) {
											if (logger.isLoggable(Level.FINEST)) logger.finest("Processing webcontainer services in server.xml : class:[" + webObj.getClass() + "] String: [" + webObj.toString() + "]") ;
											
											if (logger.isLoggable(Level.FINER)) logger.finer("Processing Object [" + webObj.toString() + "]") ;
											if (webObj instanceof SessionManager) {
												if (logger.isLoggable(Level.FINER)) logger.finer("Found a SessionManager instance, quering cookies.") ;
												Cookie cookie = ((SessionManager) webObj).getDefaultCookieSettings() ;
												if (logger.isLoggable(Level.FINE)) logger.fine("sessionCookieName [" + cookie.getName() + "]") ;
												// If several SessionManager entries exist, the last
												// one read decides the cookie name.
												sessionCookieName = cookie.getName() ;
											}
										}
									}
								}
							}
						}
					}
				}
				
				// iterate through cluster.xml
				TreeIterator iterator = repository.getConfigRoot().getResource(2, "cluster.xml").getAllContents() ;
				while (iterator.hasNext()) {
					Object obj = iterator.next() ;
										
					if (logger.isLoggable(Level.FINER)) logger.finer("processing cluster doc: " + obj) ;
					
					if (obj instanceof ClusterMember) {
						ClusterMember member = (ClusterMember) obj ;
						if (logger.isLoggable(Level.FINER)) logger.finer("Cluster Member: member[" + member.getMemberName() + "]") ;
						 // A repeated member name overwrites the earlier entry, so each name
						 // appears once.
						 clusteredNodes.put(member.getMemberName(), member) ;
					}
				}
				
				if (isClusteredNode) {
					// collect the active cluster members, always including this server
					Iterator<String> nodesIt = clusteredNodes.keySet().iterator() ;
					while (nodesIt.hasNext()) {
						String nodeName = nodesIt.next() ;
						// isClusteredNode is already true here, so this asks the cluster service
						// rather than comparing against the local name.
						if (isServerActive(nodeName)) {
							activeNodes.put(nodeName, clusteredNodes.get(nodeName)) ;
						} else if (nodeName.equalsIgnoreCase(getServerName())) {
							activeNodes.put(nodeName, clusteredNodes.get(nodeName)) ;
						}
					}
					
					nodesIt = activeNodes.keySet().iterator() ;
					while (nodesIt.hasNext()) {
						String nodeName = nodesIt.next() ;
						logger.info(MsgUtil.get("info_RTC4WEB_26", nodeName)) ;
					}
				
					if (logger.isLoggable(Level.FINE)) logger.fine("Registering interest for cluster server events for cluster:" + getClusterName() +" cell: " + getCellName()) ;
					// Register for server events
					Identity clusterID = getClusterIdentity(getClusterName(), getCellName());
					if (logger.isLoggable(Level.FINE)) logger.fine("Cluster ID: " + clusterID) ;
					clusterService.registerInterest(observer, clusterID, "member.added");
					clusterService.registerInterest(observer, clusterID, "member.removed");
				}
			}
		} catch (Exception e) {
			// if this, then we are not a clustered server
			logger.info(MsgUtil.get("info_RTC4WEB_27"));
			// Reset so getClusterName and isClusteredServer report a standalone server after a
			// failure partway through.
			clusterName = null ;
			isClusteredNode = false ;
		}
	}
	
	@Override
	public String getCellName() {
		// Cached after the first non-null answer; a null result is fetched again on the next call.
		if (cellName == null) {
			cellName = adminService.getCellName() ;
			if (logger.isLoggable(Level.FINE)) logger.fine("cellName = [" + cellName + "]") ;
		}
		return cellName ;
	}

	@Override
	public String getNodeName() {
		if (nodeName == null) {
			nodeName =  adminService.getNodeName() ;
		}
		return nodeName ;
	}

	@Override
	public String getProcessType() {
		if (processType == null)
			processType = adminService.getProcessType() ;
		return processType ;
	}

	@Override
	public String getServerType() {
		if (serverType == null)
			serverType = adminService.getServerType() ;
		return serverType ;
	}


	@Override
	public String getServerName() {
		return serverName ;
	}

	@Override
	public String getClusterName() {
		return clusterName ;
	}

	@Override
	public boolean isManagedNode() {
		// Unlike getProcessType, this queries the admin service on every call instead of using the
		// cached value.
		return adminService.getProcessType().equalsIgnoreCase("ManagedProcess") ;
	}

	@Override
	public boolean isClusteredServer() {
		return isClusteredNode ;
	}

	@Override
	public int getNumberClusteredNodes() {
		// Zero on a non-clustered server, because activeNodes is filled only in the clustered
		// branch.
		return activeNodes.size() ;
	}

	@Override
	public boolean isServerActive(String serverName) {
		boolean active = false ;
		if (isClusteredServer()) {
			Identity[] members = clusterService.getMemberIdentities(getClusterIdentity(getClusterName(), getCellName())) ;
			for (int i = 0 ; i < members.length; i++) {
				Map<?, ?> pMap = members[i].getProperties() ;
				String memName = (String) pMap.get("MEMBERNAME") ;
				if (memName != null && memName.equals(serverName)) return true ;
			}
		} else active = getServerName().equalsIgnoreCase(serverName) ;
		return active ;
	}

	@Override
	public boolean isLocalRequest(String instanceName) {
		synchronized (activeNodes) {
			// With no active members every request counts as local, which also avoids a modulo by
			// zero.
			if (getNumberClusteredNodes() == 0) return true ;
			// Example: a hash of 37 with 3 active members gives index 1, the second name in sorted
			// order.
			int serverToUse = hashUri(instanceName) % getNumberClusteredNodes() ;
			// The key array comes out in the TreeMap's sorted order, so the index maps to the same
			// name that getTargetServer picks.
			return ((String)activeNodes.keySet().toArray()[serverToUse]).equalsIgnoreCase(getServerName());
		}
	}

	@Override
	public String getTargetServer(String pathInfo) {
		String serverToUse = getServerName() ;
		if (isClusteredServer()) {
			synchronized (activeNodes) {
				// Uses the same hash and modulo as isLocalRequest, so the server returned here is
				// the one for which isLocalRequest returns true.
				int serverToUseIdx = hashUri(pathInfo) % getNumberClusteredNodes() ;
				serverToUse = (String)activeNodes.keySet().toArray()[serverToUseIdx] ;
			}
		}
		return serverToUse ;
	}
	
	/**
	 * XOR of the 16 sign-extended MD5 bytes stays within -128..127, so Math.abs yields 0..128; the
	 * bytes come from the platform default charset. If MD5 is unavailable the hash is 0, sending
	 * every key to the first sorted member.
	 */
	private static int hashUri(String uri) {
		int hash = 0 ;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5") ;
            byte[] digestByte = digest.digest(uri.getBytes());

            int testZero = 0 ;
            for (int i = 0 ; i < digestByte.length ; i++) {
                testZero = testZero ^ digestByte[i] ;

            }
            hash = Math.abs(testZero);
        } catch (NoSuchAlgorithmException e) {
            logger.severe(MsgUtil.get("GRTPC0028E", e));
        }
        return hash;
	}
	
	/**
	 * Parameters arrive as cluster then cell, but IdentityMapping takes cell first, so the order
	 * is swapped here.
	 */
	private Identity getClusterIdentity(String clusterName, String cellName) {
		return IdentityMapping.getClusterIdentityFromClusterName(cellName, clusterName) ;
	}
	
	private class ClusterServerStatus implements ClusterObserver {
		/**
		 * The member name comes from the MEMBERNAME property of the server identity. A removal
		 * matches the event type ignoring case, while an addition needs an exact match.
		 */
		public void notify(Identity cId, String type, Object serverId) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("NOTIFY: type[" + type + "] cId[" + cId + "] serverId[" + serverId + "]") ;
				logger.finer("Properties:") ;
			}
			
			String memberName = (String) ((Identity)serverId).getProperties().get("MEMBERNAME") ;
			
			if (type.equalsIgnoreCase("member.removed")) {
				if (logger.isLoggable(Level.FINE)) logger.fine("ClusterMSG: MEMBER_REMOVED: server=" + memberName) ;
				if (logger.isLoggable(Level.FINE)) logger.fine("Removing " + memberName + "from server hashing list") ;
				
				// The membership test runs outside the lock and only the removal runs inside it;
				// an unknown name is only logged.
				if (activeNodes.containsKey(memberName)) synchronized (activeNodes) { activeNodes.remove(memberName) ; } 
				else logger.warning(MsgUtil.get("GRTPC0029W", memberName)) ;
				// Listeners are told of the removal even when the member was not in the hashing
				// list.
				for (ServerAdminListener l : listeners) { l.clusterMemberRemoved(memberName); }
			} else if (type.equals("member.added")) {
				if (logger.isLoggable(Level.FINE)) logger.fine("ClusterMSG: MEMBER_ADDED: server=" + memberName) ;
				if (logger.isLoggable(Level.FINE)) logger.fine("Adding " + memberName + "to server hashing list") ;
				
				// The stored value comes from clusteredNodes and is null for a member that was not
				// in cluster.xml at startup, but the name still gets a bucket.
				if (!activeNodes.containsKey(memberName)) synchronized (activeNodes) { activeNodes.put(memberName, clusteredNodes.get(memberName)) ; } 
				else logger.warning(MsgUtil.get("warn_RTC4WEB_30", memberName)) ;
				for (ServerAdminListener l : listeners) { l.clusterMemberAdded(memberName); }
			}	
		}
	}

	@Override
	public String getSessionIdCookieName() {
		// Returns the name read from the default cookie settings, or the default when none was
		// found.
		return sessionCookieName ;
	} 
}
