/*
 * Stand-in for the application server's data of one cluster member.
 */
package com.ibm.websphere.management.wlm;

import java.io.Serializable;

public class ClusterMemberData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String memberName;
	public String nodeName;

	public ClusterMemberData(String memberName, String nodeName) {
		this.memberName = memberName;
		this.nodeName = nodeName;
	}

	public String toString() {
		return nodeName + "/" + memberName;
	}
}
