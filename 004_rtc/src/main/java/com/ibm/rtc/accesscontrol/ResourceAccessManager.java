package com.ibm.rtc.accesscontrol;

/**
 * Plugin contract for resource access. The factory uses the first plugin whose canManage returns
 * true, and getResourceAccess returns a combination of the ResourceAccess flags.
 */
public interface ResourceAccessManager
{
    /**
     * @param sessionId
     * @param userId
     * @param serviceId
     * @param resourceId
     * @return the user access to the resource
     */
    public byte getResourceAccess(String sessionId, String userId, String serviceId, String resourceId);

    /**
     * 
     * @param serviceId
     * @return true if this plugin provides access restriction
     */
    public boolean canManage(String serviceId);

}
