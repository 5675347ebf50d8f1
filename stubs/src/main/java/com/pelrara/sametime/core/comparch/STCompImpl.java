// Stand-in for the community server toolkit: the implementation half that joins the component of the same name.
package com.pelrara.sametime.core.comparch;

public class STCompImpl {
    private final String _name;
    private final STSession _session;

    public STCompImpl(String name, STSession session) throws DuplicateObjectException {
        _name = name;
        _session = session;
        session.addImpl(name, this);
    }

    public String getName() {
        return _name;
    }

    public STSession getSession() {
        return _session;
    }

    public void sendEvent(STEvent event) {
        _session.postEvent(_name, event);
    }

    protected void processSTEvent(STEvent event) {
    }
}
