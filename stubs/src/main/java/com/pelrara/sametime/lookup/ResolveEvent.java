// Stand-in for the community server toolkit: the answer to one name: the user (resolved), the users (conflict) or the failed names and the reason.
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;

public class ResolveEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final String _name;
    private final transient Object _resolved;
    private final int _reason;

    public ResolveEvent(Object source, int id, String name, Object resolved, int reason) {
        super(source, id);
        _name = name;
        _resolved = resolved;
        _reason = reason;
    }

    public String getName() {
        return _name;
    }

    public Object getResolved() {
        return _resolved;
    }

    public int getReason() {
        return _reason;
    }

    public String[] getFailedNames() {
        return new String[] {_name};
    }
}
