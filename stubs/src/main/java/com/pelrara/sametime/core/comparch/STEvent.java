// Stand-in for the community server toolkit: an event that components of one session pass to each other.
package com.pelrara.sametime.core.comparch;

import java.util.EventObject;

public class STEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int _id;
    private boolean _consumed;

    public STEvent(Object source, int id) {
        super(source);
        _id = id;
    }

    public int getId() {
        return _id;
    }

    /** A consumed event is handed to no further component. */
    public void setConsumed(boolean consumed) {
        _consumed = consumed;
    }

    public boolean isConsumed() {
        return _consumed;
    }
}
