package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The community events service became available (type 9) or unavailable (type 16).
 */
public class CommunityEventsServiceEvent extends STEvent {
    private static final long serialVersionUID = 1L;

    /**
     * type is 9 when the service became available, 16 when it became unavailable.
     */
    public CommunityEventsServiceEvent(Object source, int type) {
        super(source, type);
    }
}
