// Stand-in for the community server toolkit: the awareness component; available while its session is logged in.
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.community.ServiceComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AwarenessComp extends ServiceComp implements AwarenessService {
    private final List<AwarenessServiceListener> _listeners = new CopyOnWriteArrayList<AwarenessServiceListener>();

    public AwarenessComp(STSession session) throws DuplicateObjectException {
        super(COMP_NAME, session);
    }

    public WatchList createWatchList() {
        return new WatchList(getBase());
    }

    public void addAwarenessServiceListener(final AwarenessServiceListener listener) {
        _listeners.add(listener);
        ifAvailable(() -> listener.serviceAvailable(new AwarenessServiceEvent(this, 1)));
    }

    public void removeAwarenessServiceListener(AwarenessServiceListener listener) {
        _listeners.remove(listener);
    }

    protected void available(boolean up) {
        AwarenessServiceEvent e = new AwarenessServiceEvent(this, up ? 1 : 2);
        for (AwarenessServiceListener l : _listeners) {
            if (up) {
                l.serviceAvailable(e);
            } else {
                l.serviceUnavailable(e);
            }
        }
    }
}
