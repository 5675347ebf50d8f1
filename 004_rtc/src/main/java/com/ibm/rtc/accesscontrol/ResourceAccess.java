package com.ibm.rtc.accesscontrol;

/**
 * Controls access to Resource objects. Instances are cached in the AccessControlCache and the access value is
 * resolved lazily by the managing ResourceAccessManager.
 */
public class ResourceAccess
{
    /**
     * Access values are bit flags: READ | WRITE is 6, and FULL_ACCESS is 1 | 2 | 4 | 8 = 15.
     */
    public static final byte NO_ACCESS = 0;
    public static final byte CREATE = 1;
    public static final byte READ = 2;
    public static final byte WRITE = 4;
    public static final byte DELETE = 8;
    public static final byte FULL_ACCESS = 0x0F;
    /**
     * 0x1F lies outside the four access bits and marks a value the manager has not yet been asked
     * for. A manager returning 0x1F is asked again on every call.
     */
    public static final byte INVALID = 0x1F;

    private final ResourceAccessManager manager;
    private final String sessionId;
    private final String userId;
    private final String serviceId;
    private final String resourceId;
    private byte access = INVALID;

    protected ResourceAccess(ResourceAccessManager manager, String sessionId, String userId, String serviceId,
            String resourceId)
    {
        this.manager = manager;
        this.sessionId = sessionId;
        this.userId = userId;
        this.serviceId = serviceId;
        this.resourceId = resourceId;
    }

    /**
     * @return the ResourceAccess sessionId
     */
    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * @return the ResourceAccess serviceId
     */
    public String getServiceId()
    {
        return serviceId;
    }

    /**
     * @return the ResourceAccess resourceId
     */
    public String getResourceId()
    {
        return resourceId;
    }

    /**
     * @return the ResourceAccess userId
     */
    public String getUserId()
    {
        return userId;
    }

    public byte getAccess()
    {
        // Resolved on first call and then kept. Because instances are cached, a later change in
        // the manager's answer shows only after the cache entry is dropped.
        if(access == INVALID)
            access = manager.getResourceAccess(sessionId, userId, serviceId, resourceId);   
        return access;
    }
}
