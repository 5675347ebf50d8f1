package com.ibm.rtc.gateway.vp.util.config;

import com.ibm.rtc.gateway.vp.login.VPServerLogin;

import java.util.List;

/**
 * Listener interface to get a list of servers retrieved from the ST configuration
 * 
 */
public interface VPConfigReaderListener {

	/**
	 * Called once per configuration event with the servers that survived the exclusion list; the
	 * list may be empty.
	 */
	public void configurationRead(List<VPServerLogin> servers);

}
