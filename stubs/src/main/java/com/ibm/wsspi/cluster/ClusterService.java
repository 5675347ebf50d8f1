/*
 * Stand-in for the application server's cluster service: the clusters active in this process's cell and their
 * members, with observers told of members added or removed. A single server runs in no cluster.
 */
package com.ibm.wsspi.cluster;

import java.util.Set;

public interface ClusterService {

	void registerInterest(ClusterObserver observer, Identity cluster, String type);

	Identity[] getMemberIdentities(Identity cluster);

	/** The active clusters, as com.ibm.ws.management.wlm.Cluster. */
	Set getActiveClusterSet();
}
