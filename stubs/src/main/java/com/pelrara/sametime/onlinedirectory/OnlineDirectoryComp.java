// Stand-in for the community server toolkit: the online directory component; available while its session is logged in.
package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.community.ServiceComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OnlineDirectoryComp extends ServiceComp implements OnlineDirectoryService {
    private final List<OnlineDirectoryServiceListener> _listeners = new CopyOnWriteArrayList<OnlineDirectoryServiceListener>();

    public OnlineDirectoryComp(STSession session) throws DuplicateObjectException {
        super(COMP_NAME, session);
    }

    public void addOnlineDirectoryServiceListener(final OnlineDirectoryServiceListener listener) {
        _listeners.add(listener);
        ifAvailable(() -> listener.serviceAvailable(new OnlineDirectoryServiceEvent(this, 1)));
    }

    public void removeOnlineDirectoryServiceListener(OnlineDirectoryServiceListener listener) {
        _listeners.remove(listener);
    }

    public Locator createLocator() {
        return new Locator(this);
    }

    protected void available(boolean up) {
        OnlineDirectoryServiceEvent e = new OnlineDirectoryServiceEvent(this, up ? 1 : 2);
        for (OnlineDirectoryServiceListener l : _listeners) {
            if (up) {
                l.serviceAvailable(e);
            } else {
                l.serviceUnavailable(e);
            }
        }
    }
}
