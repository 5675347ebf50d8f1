/*
 * Application access manager that accepts every application and session and allows every user and
 * password.
 */
package com.ibm.rtc.accesscontrol;

public class DefaultOrgCollabApplicationAccessManager implements ApplicationAccessManager
{
    public boolean isAllowed(String sessionId, String userId, String password) { return true; }

    public boolean canManage(String applicationId, String sessionId) { return true; }
}
