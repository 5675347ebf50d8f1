/*
 * Receives the name of a cluster member when it joins or leaves.
 */
package com.ibm.rtc.util;

public interface ServerAdminListener {
	public void clusterMemberAdded( String node );

	public void clusterMemberRemoved( String node );
}
