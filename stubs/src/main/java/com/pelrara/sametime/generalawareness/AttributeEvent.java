// Stand-in for the community server toolkit: an attribute that was changed, or could not be (with the reason).
package com.pelrara.sametime.generalawareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STAttribute;

public class AttributeEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final transient STAttribute _attr;
    private final int _reason;

    public AttributeEvent(Object source, int id, STAttribute attr, int reason) {
        super(source, id);
        _attr = attr;
        _reason = reason;
    }

    public STAttribute getAttr() {
        return _attr;
    }

    public int getReason() {
        return _reason;
    }
}
