/*
 * Stand-in for the application server's configuration model: a member of cluster.xml.
 */
package com.ibm.websphere.models.config.topology.cluster;

public interface ClusterMember {

	String getMemberName();
}
