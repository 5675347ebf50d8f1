// Stand-in for the community server toolkit: a component of a session, registered under its name.
package com.pelrara.sametime.core.comparch;

public abstract class STComp implements STCompApi {
    private final String _name;
    private final STSession _session;

    public STComp(String name, STSession session) throws DuplicateObjectException {
        if (session.getCompApi(name) != null) {
            throw new DuplicateObjectException(name);
        }
        _name = name;
        _session = session;
    }

    public String getName() {
        return _name;
    }

    public STSession getSession() {
        return _session;
    }

    /** Queues the event on the session thread for this component and the implementations of the same name. */
    public void sendEvent(STEvent event) {
        _session.postEvent(_name, event);
    }

    protected void processSTEvent(STEvent event) {
    }

    /** Called when another component registers in the session. */
    protected void componentLoaded(STCompApi comp) {
    }

    protected void start() {
    }

    protected void stop() {
    }
}
