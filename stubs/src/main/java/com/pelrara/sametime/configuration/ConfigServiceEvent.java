// Stand-in for the community server toolkit: the configuration service came up or went down.
package com.pelrara.sametime.configuration;

import com.pelrara.sametime.core.comparch.STEvent;

public class ConfigServiceEvent extends STEvent {
    private static final long serialVersionUID = 1L;

    public ConfigServiceEvent(Object source, int id) {
        super(source, id);
    }
}
