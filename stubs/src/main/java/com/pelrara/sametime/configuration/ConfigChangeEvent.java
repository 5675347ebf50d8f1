// Stand-in for the community server toolkit: configuration attributes that were added under a subscribed path.
package com.pelrara.sametime.configuration;

import com.pelrara.sametime.core.comparch.STEvent;
import java.util.Vector;

public class ConfigChangeEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final Vector<ConfigAttribute> _added;

    public ConfigChangeEvent(Object source, Vector<ConfigAttribute> added) {
        super(source, 3);
        _added = added;
    }

    public Vector<ConfigAttribute> getAddedChanges() {
        return _added;
    }
}
