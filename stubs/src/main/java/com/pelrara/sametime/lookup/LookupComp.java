// Stand-in for the community server toolkit: the lookup component; available while its session is logged in.
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.ServiceComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LookupComp extends ServiceComp implements LookupService {
    private final List<LookupServiceListener> _listeners = new CopyOnWriteArrayList<LookupServiceListener>();

    public LookupComp(STSession session) throws DuplicateObjectException {
        super(COMP_NAME, session);
    }

    public void addLookupServiceListener(final LookupServiceListener listener) {
        _listeners.add(listener);
        ifAvailable(() -> listener.serviceAvailable(new LookupEvent(this, 1)));
    }

    public void removeLookupServiceListener(LookupServiceListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Only onlyUnique takes effect in this stub; exhaustive, users and groups are ignored, unlike
     * the lookup service, which applies them.
     */
    public Resolver createResolver(boolean onlyUnique, boolean exhaustive, boolean users, boolean groups) {
        return new Resolver(this, onlyUnique);
    }

    boolean isUp() {
        return isAvailable();
    }

    protected void available(boolean up) {
        if (up) {
            for (LookupServiceListener l : _listeners) {
                l.serviceAvailable(new LookupEvent(this, 1));
            }
        }
    }
}
