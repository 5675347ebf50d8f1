// Stand-in for the community server toolkit: resolves a name (user id, e-mail address or name) to users of the in-process community.
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.InProcessCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STUser;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Resolver {
    private final LookupComp _comp;
    private final boolean _onlyUnique;
    private final List<ResolveListener> _listeners = new CopyOnWriteArrayList<ResolveListener>();

    Resolver(LookupComp comp, boolean onlyUnique) {
        _comp = comp;
        _onlyUnique = onlyUnique;
    }

    public void addResolveListener(ResolveListener listener) {
        _listeners.add(listener);
    }

    public void removeResolveListener(ResolveListener listener) {
        _listeners.remove(listener);
    }

    /** Answers on the session thread. */
    public void resolve(final String name) {
        STSession session = _comp.getSession();
        session.invokeLater(() -> {
            List<STUser> found = InProcessCommunity.get().lookup(name);
            ResolveEvent e;
            if (!_comp.isUp()) {
                e = new ResolveEvent(this, 3, name, null, STError.ST_NOT_LOGGED_IN);
            } else if (found.isEmpty()) {
                e = new ResolveEvent(this, 3, name, null, STError.ST_USER_NOT_FOUND);
            } else if (found.size() > 1 && _onlyUnique) {
                e = new ResolveEvent(this, 2, name, found.toArray(new STUser[0]), 0);
            } else {
                e = new ResolveEvent(this, 1, name, found.get(0), 0);
            }
            for (ResolveListener l : _listeners) {
                switch (e.getId()) {
                    case 1: l.resolved(e); break;
                    case 2: l.resolveConflict(e); break;
                    default: l.resolveFailed(e);
                }
            }
        });
    }
}
