// Stand-in for the community server toolkit: a list of watched users; each one's status is told when added and on every change, while the list's login
// is up.
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.community.InProcessCommunity;
import com.pelrara.sametime.community.STBase;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.types.STWatchedUser;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchList implements InProcessCommunity.StatusWatcher {
    private final STBase _base;
    private final Map<STId, STUser> _items = new ConcurrentHashMap<STId, STUser>();
    private final List<StatusListener> _listeners = new CopyOnWriteArrayList<StatusListener>();

    WatchList(STBase base) {
        _base = base;
        InProcessCommunity.get().addWatcher(base, this);
    }

    public void addStatusListener(StatusListener listener) {
        _listeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        _listeners.remove(listener);
    }

    public void addItem(final STUser user) {
        if (_items.put(user.getId(), user) == null && _base.isLoggedIn()) {
            final STUserStatus status = InProcessCommunity.get().statusOf(user.getId());
            if (status != null) {
                _base.getSession().invokeLater(() -> statusChanged(user.getId(), status));
            }
        }
    }

    public void removeItem(STUser user) {
        _items.remove(user.getId());
    }

    public void statusChanged(STId id, STUserStatus status) {
        STUser user = _items.get(id);
        if (user == null) {
            return;
        }
        StatusEvent e = new StatusEvent(this, 1,
                new STWatchedUser[] {new STWatchedUser(id, user.getName(), user.getDescription(), status)});
        for (StatusListener l : _listeners) {
            l.userStatusChanged(e);
        }
    }
}
