// Stand-in for the community server toolkit: the online directory service came up or went down.
package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.core.comparch.STEvent;

public class OnlineDirectoryServiceEvent extends STEvent {
    private static final long serialVersionUID = 1L;

    public OnlineDirectoryServiceEvent(Object source, int id) {
        super(source, id);
    }
}
