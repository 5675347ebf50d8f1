/*
 * Stand-in for the application server's cluster identity mapping.
 */
package com.ibm.wsspi.cluster.adapter;

import java.util.HashMap;
import java.util.Map;

import com.ibm.wsspi.cluster.Identity;

public class IdentityMapping {

	public static Identity getClusterIdentityFromClusterName(String cellName, String clusterName) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("CELLNAME", cellName);
		p.put("CLUSTERNAME", clusterName);
		return new Identity(p);
	}

}
