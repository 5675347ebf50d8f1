/*
 * Stand-in for the application server's cluster service factory. The members of this server's cluster are those
 * named by -Drtc.cluster.members=<server>,<server>, all taken as running (unset: a single server, no cluster has
 * members); observers are never told of a change.
 */
package com.ibm.wsspi.cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ClusterServiceFactory {

	private static final ClusterService SERVICE = new ClusterService() {
		public void registerInterest(ClusterObserver observer, Identity cluster, String type) {
		}

		public Identity[] getMemberIdentities(Identity cluster) {
			String members = System.getProperty("rtc.cluster.members");
			List<Identity> ids = new ArrayList<Identity>();
			for (String m : members == null ? new String[0] : members.split(",")) {
				ids.add(new Identity(Collections.singletonMap("MEMBERNAME", m.trim())));
			}
			return ids.toArray(new Identity[0]);
		}

		public Set getActiveClusterSet() {
			return Collections.EMPTY_SET;
		}
	};

	public static ClusterService getClusterService() {
		return SERVICE;
	}
}
