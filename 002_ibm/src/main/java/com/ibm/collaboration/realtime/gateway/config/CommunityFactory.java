/*
 * Looks up a Community by its id through one shared INSTANCE, which is always a
 * CommunityFactoryImpl.
 */
package com.ibm.collaboration.realtime.gateway.config;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.service.CommunityFactoryImpl;

public abstract class CommunityFactory {

	public static final CommunityFactory INSTANCE = new CommunityFactoryImpl();
	
	public abstract Community get(String communityId);
}
