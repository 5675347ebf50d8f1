/*
 * Stand-in for the application server's cluster observer.
 */
package com.ibm.wsspi.cluster;

public interface ClusterObserver {

	void notify(Identity cluster, String type, Object member);
}
