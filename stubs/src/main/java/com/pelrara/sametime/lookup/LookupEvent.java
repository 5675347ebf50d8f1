// Stand-in for the community server toolkit: the lookup service came up.
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;

public class LookupEvent extends STEvent {
    private static final long serialVersionUID = 1L;

    public LookupEvent(Object source, int id) {
        super(source, id);
    }
}
