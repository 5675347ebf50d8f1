/*
 * Immutable record of services coming up or going down, handed to ServiceAvailableListener with
 * the login that offers them and the affected service type ids.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * Services came up (type 81) or went down (type 82) at the login that offers them.
 */
public class ServiceAvailableEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final STUserInstance _loginInfo;
    /**
     * The array is kept and returned as the same reference, so a change made by one reader is seen
     * by every later reader of this event.
     */
    private final int[] _serviceTypes;

    public ServiceAvailableEvent(Object source, int type, STUserInstance loginInfo, int[] serviceTypes) {
        super(source, type);
        _loginInfo = loginInfo;
        _serviceTypes = serviceTypes;
    }

    public STUserInstance getLoginInfo() {
        return _loginInfo;
    }

    public int[] getServiceTypes() {
        return _serviceTypes;
    }
}
