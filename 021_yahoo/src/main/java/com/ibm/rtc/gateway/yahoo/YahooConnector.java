/*
 * Builds a native SIP connector for a community, pairing it with the Yahoo presence and session
 * implementors.
 */
package com.ibm.rtc.gateway.yahoo;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.nativesip.NativeSipConnector;

public class YahooConnector extends NativeSipConnector {

	public YahooConnector(Community community) {
		super(community, new YahooPresenceImplementor(),
				new YahooSessionImplementor());
	}

}
