/*
 * Stand-in for the application server's active cluster: a name and its members.
 */
package com.ibm.ws.management.wlm;

import com.ibm.websphere.management.wlm.ClusterMemberData;

public class Cluster {

	private final String name;
	private final ClusterMemberData[] members;

	public Cluster(String name, ClusterMemberData[] members) {
		this.name = name;
		this.members = members;
	}

	public String getClusterName() {
		return name;
	}

	public ClusterMemberData[] getClusterMembers() {
		return members;
	}
}
