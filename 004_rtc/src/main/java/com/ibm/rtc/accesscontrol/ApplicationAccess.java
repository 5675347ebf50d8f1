/*
 * Holds one granted application access: the application, session, user and nonce that
 * AccessControlFactory stores in its cache under the key sessionId;userId. The fields are final,
 * so a cached instance never changes after it is created. getResourceAccess hands this session and
 * user to the factory singleton, which finds or builds the per-resource access.
 */
package com.ibm.rtc.accesscontrol;

import java.io.Serializable;

public class ApplicationAccess implements Serializable
{
    private static final long serialVersionUID = 2292501507853228785L;

    private final String nonce;
    private final String applicationId;
    private final String sessionId;
    private final String userId;

    public ApplicationAccess(String applicationId, String sessionId, String userId, String nonce)
    {
        this.applicationId = applicationId;
        this.sessionId = sessionId;
        this.userId = userId;
        this.nonce = nonce;
    }

    /**
     * Get the associated ResourceAccess for the specified serviceId and resourceId
     * 
     * @param serviceId
     * @param resourceId
     * @return the ResourceAccess object
     */
    public ResourceAccess getResourceAccess(String serviceId, String resourceId)
    {
        // Returns null when no registered resource manager's canManage accepts serviceId.
        ResourceAccess rp = AccessControlFactory.getInstance().getResourceAccess(sessionId, serviceId, resourceId,
                this.userId);
        return rp;
    }

    public String getApplicationId()
    {
        return applicationId;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getNonce()
    {
        return nonce;
    }

    public String toString()
    {
        return "applicationId[" + applicationId + "] sessionId[" + sessionId + "] userId[" + userId + "] nonce[" + nonce
                + "]";
    }
}
