/*
 * Resource access manager that claims every service and grants FULL_ACCESS, that is CREATE, READ,
 * WRITE and DELETE together, on every resource.
 */
package com.ibm.rtc.accesscontrol;

public class DefaultOrgCollabResourceAccessManager implements ResourceAccessManager
{

    @Override
    public byte getResourceAccess(String sessionId, String userId, String serviceId, String resourceId)
    {
        return ResourceAccess.FULL_ACCESS;
    }

    @Override
    public boolean canManage(String serviceId)
    {
        return true;
    }
}
