/*
 * Keeps three shared maps in one eagerly created singleton: server URL to WatchList, watched user
 * id to server URL, and user id to PublishingUser. Each method synchronizes on that one instance,
 * so map reads and writes never interleave. The maps are independent: removing a server's watch
 * list leaves its users in the watched-user map until they are removed separately. Lists returned
 * are new ArrayLists that can be iterated after the lock is released without affecting the maps.
 */
package com.pelrara.sametime.telephonymanager;

import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.telephonymanager.publishing.PublishingUser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the telephony adapter holds: a watch list per server, the server each watched user is watched on, and the
 * publishing user of each user whose telephony status is published. Unknown keys give null.
 */
public class TelephonyDataModel {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static TelephonyDataModel s_instance = new TelephonyDataModel();
    private final Map _watchLists = new HashMap();
    /**
     * A user maps to one server; adding the same user again moves them to the new server.
     */
    private final Map _watchedUsers = new HashMap();
    /**
     * A second put for the same user replaces the earlier PublishingUser.
     */
    private final Map _publishingUsers = new HashMap();

    public static TelephonyDataModel getInstance() {
        return s_instance;
    }

    private TelephonyDataModel() {
    }

    public synchronized WatchList getWatchListForServer(String serverURL) {
        return (WatchList) _watchLists.get(serverURL);
    }

    public synchronized void addWatchList(String serverURL, WatchList watchList) {
        _watchLists.put(serverURL, watchList);
    }

    public synchronized void removeWatchList(String serverURL) {
        _watchLists.remove(serverURL);
    }

    public synchronized void removeAllWatchLists() {
        _watchLists.clear();
    }

    public synchronized void addWatchedUser(STId user, String serverURL) {
        _watchedUsers.put(user, serverURL);
    }

    public synchronized String getServerForWatchedUser(STId user) {
        return (String) _watchedUsers.get(user);
    }

    /** The users watched on a server, whether or not its watch list is still there. */
    public synchronized ArrayList getWatchedUsersForServer(String serverURL) {
        ArrayList users = new ArrayList();
        // A linear scan over all watched users, since the map is keyed by user, not server.
        for (Iterator it = _watchedUsers.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue().equals(serverURL)) {
                users.add(e.getKey());
            }
        }
        return users;
    }

    public synchronized void removeWatchedUser(STId user) {
        _watchedUsers.remove(user);
    }

    public synchronized void removeAllWatchedUsers() {
        _watchedUsers.clear();
    }

    public synchronized PublishingUser getPublishingUser(STId user) {
        return (PublishingUser) _publishingUsers.get(user);
    }

    public synchronized void addPublishingUser(STId user, PublishingUser publishingUser) {
        _publishingUsers.put(user, publishingUser);
    }

    public synchronized ArrayList getAllPublishingUsers() {
        // A copy of the values, so later additions don't show in it; the PublishingUser objects
        // themselves are shared with the map.
        return new ArrayList(_publishingUsers.values());
    }

    public synchronized void removeAllPublishingUsers() {
        _publishingUsers.clear();
    }
}
