/*
 * Callback for results of an email resolve, echoing back the caller's session and request IDs.
 */
package com.ibm.rtc.gateway.vp.util.resolve;

import com.pelrara.sametime.core.types.STId;

public interface EmailResolverListener
{
    public void emailResolved(String email, STId stId, String sessionID, String requestID);
    public void emailResolveFailed(String email, int errorCode, String sessionID, String requestID);
}
