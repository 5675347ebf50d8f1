package com.pelrara.sametime.telephonymanager.resolve;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.telephonymanager.TelephonyEvent;

/**
 * Told of the answers of the NameResolver.
 */
public interface NameResolverListener {
    /** The telephony user id was resolved; the original request can be sent again. */
    void nameResolved(String telUserId, STId stId, TelephonyEvent original);

    /**
     * The reason is the resolve event's reason code, passed on unchanged.
     */
    void nameResolveFailed(String telUserId, TelephonyEvent original, int reason);

    /** The first resolver of the community is there. */
    void resolveIsReady();
}
