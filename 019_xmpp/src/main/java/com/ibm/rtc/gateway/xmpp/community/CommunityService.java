/*
 * Abstract lookup of communities through the static INSTANCE, which stays null until something
 * assigns it.
 */
package com.ibm.rtc.gateway.xmpp.community;

import com.ibm.collaboration.realtime.gateway.dto.Community;

public abstract class CommunityService {
	
	public static CommunityService INSTANCE = null; 
	
	public abstract Community getInternalCommunity();
	
	public abstract Community getByDomain(String domain);
	
}
