// Stand-in for the community server toolkit: the general awareness service came up or went down.
package com.pelrara.sametime.generalawareness;

import com.pelrara.sametime.core.comparch.STEvent;

public class GeneralAwarenessServiceEvent extends STEvent {
    private static final long serialVersionUID = 1L;

    public GeneralAwarenessServiceEvent(Object source, int id) {
        super(source, id);
    }
}
