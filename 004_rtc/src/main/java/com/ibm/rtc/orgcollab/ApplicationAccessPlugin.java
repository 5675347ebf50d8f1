/*
 * Refuses every application check: any user, application and permission is denied, and no user may
 * manage any application.
 */
package com.ibm.rtc.orgcollab;

import com.ibm.rtc.accesscontrol.ApplicationAccessManager;

public class ApplicationAccessPlugin implements 
        ApplicationAccessManager {

    @Override
    public boolean isAllowed(
    		String userId,
            String applicationId, String permission) {
        return false;
    }

    @Override
    public boolean canManage(
    		String userId,
    		String applicationId) {
        return false;
    }
}
