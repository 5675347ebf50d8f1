package com.ibm.rtc.accesscontrol;

/**
 * Plugin contract for application access. Every plugin whose canManage returns true must allow
 * before access is granted, and a thrown ApplicationAccessException reaches the factory's caller.
 */
public interface ApplicationAccessManager
{
    /**
     * Validate the combination of the credentials.
     * 
     * @param sessionId
     * @param userId
     * @param password
     * 
     * @return true if access is allowed; false otherwise.
     */
    public boolean isAllowed(String sessionId, String userId, String password)
            throws ApplicationAccessException;

    /**
     * Called by the AccessControlFactory to filter the process plugins by applicationId. This can be used for example
     * to restrict a plugin to conferencing applications.
     * 
     * @param applicationId
     * 
     * @returns
     *          true if this plugin provides access restriction
     */
    public boolean canManage(String applicationId, String sessionId);
}
