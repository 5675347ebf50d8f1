// Stand-in for the community server toolkit: the awareness service came up or went down.
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;

public class AwarenessServiceEvent extends STEvent {
    private static final long serialVersionUID = 1L;

    public AwarenessServiceEvent(Object source, int id) {
        super(source, id);
    }
}
