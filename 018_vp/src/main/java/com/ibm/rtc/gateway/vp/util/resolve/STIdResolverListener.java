package com.ibm.rtc.gateway.vp.util.resolve;

import com.pelrara.sametime.core.types.STId;

/**
 * Interface for openning a callback with the email address resolved from STId
 *
 */
public interface STIdResolverListener {
    
    /**
     * Callback with the STId resolved by STIdResolver.
     * @param locStId The STId that was requested to resolve
     * @param locEmail The email address of the resolved STId
     * @param locSessionId
     * @param locRequestId
     * @see STIdResolver
     */
    public void stIdResolved(STId locStId, String locEmail, String locSessionId, String locRequestId);
    
    /**
     * Called if resolving failed.
     * 
     * @param locStId The STId that was requested to resolve
     * @param errorCode The error code
     * @param locSessionId
     * @param locRequestId
     */
    public void stIdResolveFailed(STId locStId, int errorCode, String locSessionId, String locRequestId);
}
