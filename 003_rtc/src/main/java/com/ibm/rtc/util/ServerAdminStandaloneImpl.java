/*
 * Fixed answers for a single, unclustered server: no cluster name, zero clustered nodes, every
 * request treated as local, and no server reported as active. Because getTargetServer returns
 * null, the two-argument lookup in ServerAdmin always resolves to "server1".
 */
package com.ibm.rtc.util;

public class ServerAdminStandaloneImpl extends ServerAdmin {

	@Override
	public String getCellName() {
		return "LocalCell";
	}

	@Override
	public String getClusterName() {
		return null;
	}

	@Override
	public String getNodeName() {
		return "LocalNode";
	}

	@Override
	public int getNumberClusteredNodes() {
		return 0;
	}

	@Override
	public String getProcessType() {
		return "UnmanagedProcess";
	}

	@Override
	public String getServerName() {
		return "server1";
	}

	@Override
	public String getServerType() {
		return "APPLICATION_SERVER";
	}

	@Override
	public String getTargetServer(String targetClusterToRedirect) {
		return null;
	}

	@Override
	public boolean isClusteredServer() {
		return false;
	}

	@Override
	public boolean isLocalRequest(String fullPath) {
		return true;
	}

	@Override
	public boolean isManagedNode() {
		return false;
	}

	@Override
	public boolean isServerActive(String targetClusterToRedirect) {
		// Returns false for any name, including this server's own.
		return false;
	}

	@Override
	public String getSessionIdCookieName() {
		// Reads the cookie name from the rtc-user-id-cookie system property on each call and uses
		// JSESSIONID when it is unset.
		return System.getProperty("rtc-user-id-cookie", "JSESSIONID");
	}

}
