/*
 * Gives access byte 0 for every user, project area, type and resource, and declines to manage any
 * type id.
 */
package com.ibm.rtc.orgcollab;

import com.ibm.rtc.accesscontrol.ResourceAccessManager;

public class ResourceAccessPlugin2 implements ResourceAccessManager {

	@Override
	public byte getResourceAccess(String userId, String projectAreaId,
			String resourceType, String resourceId) {
		return 0;
	}

	@Override
	public boolean canManage(String typeId) {
		return false;
	}

}
