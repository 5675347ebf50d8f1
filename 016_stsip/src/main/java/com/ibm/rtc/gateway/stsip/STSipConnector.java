/*
 * Builds a connector for a community that pairs STSipPresenceImplementor with the native SIP
 * page-mode implementor.
 */
package com.ibm.rtc.gateway.stsip;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.nativesip.NativeSipConnector;
import com.ibm.rtc.gateway.nativesip.NativeSipPageModeImplementor;

public class STSipConnector extends NativeSipConnector {

	public STSipConnector(Community community){
		super(community, new STSipPresenceImplementor(), new NativeSipPageModeImplementor());		
	}
	
	/**
	 * Returns false whatever the argument, so this connector never reports the secured extension.
	 */
	public boolean securedExtension(boolean info) {
		
		return false;
	}

}
