/*
 * Stand-in for the application server's cluster service factory. This process is a single server: its cell has no
 * active cluster, so no cluster has members and observers are never told of a change.
 */
package com.ibm.wsspi.cluster;

import java.util.Collections;
import java.util.Set;

public class ClusterServiceFactory {

	private static final ClusterService SERVICE = new ClusterService() {
		public void registerInterest(ClusterObserver observer, Identity cluster, String type) {
		}

		public Identity[] getMemberIdentities(Identity cluster) {
			return new Identity[0];
		}

		public Set getActiveClusterSet() {
			return Collections.EMPTY_SET;
		}
	};

	public static ClusterService getClusterService() {
		return SERVICE;
	}
}
