package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * Asks the component, on its own event thread, to add a late listener and replay the history to it;
 * the type is the event id of the add method.
 */
public class SendSnapshotEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final Object _listner;

    /**
     * type is the event id of the add method, which tells what kind of listener listner is.
     */
    public SendSnapshotEvent(Object source, int type, Object listner) {
        super(source, type);
        _listner = listner;
    }

    public Object getListner() {
        return _listner;
    }
}
