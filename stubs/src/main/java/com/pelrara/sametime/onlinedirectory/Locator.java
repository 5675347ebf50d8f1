// Stand-in for the community server toolkit: finds the home server of users of the in-process community.
package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.community.InProcessCommunity;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Locator {
    private final OnlineDirectoryComp _comp;
    private final List<LocateListener> _listeners = new CopyOnWriteArrayList<LocateListener>();

    Locator(OnlineDirectoryComp comp) {
        _comp = comp;
    }

    public void addLocateListener(LocateListener listener) {
        _listeners.add(listener);
    }

    public void removeLocateListener(LocateListener listener) {
        _listeners.remove(listener);
    }

    /** Answers on the session thread. */
    public void locateUser(final STUser user) {
        _comp.getSession().invokeLater(() -> {
            Object[] where = InProcessCommunity.get().locate(user.getId());
            LocateEvent e = where == null || where[0] == null ? new LocateEvent(this, 3, user, null)
                    : new LocateEvent(this, 1, user, new LocatedUser(user.getId(), (STId) where[0], (Boolean) where[1]));
            for (LocateListener l : _listeners) {
                if (e.getId() == 1) {
                    l.userLocated(e);
                } else {
                    l.locateFailed(e);
                }
            }
        });
    }
}
