/*
 * Keeps one process-wide, two-way map between e-mail addresses and community ids. cacheUser fills
 * the map, and getSTId and getUserEmail read it. Both maps are guarded by the lock on
 * _userEmail2STUser, so a reader never sees one direction updated without the other.
 */
package com.pelrara.sametime.telephonymanager.resolve.cache;

import com.pelrara.sametime.core.types.STId;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The telephony user ids (e-mail addresses) resolved so far and their community ids, both ways.
 */
public class UsersCache {
    private static String s_className = UsersCache.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    private HashMap _stUser2UserEmail = new HashMap();
    private HashMap _userEmail2STUser = new HashMap();
    private static UsersCache s_instance = new UsersCache();

    private UsersCache() {
    }

    public static UsersCache getInstance() {
        return s_instance;
    }

    /** Caches the pair; a new id for a known e-mail address replaces the old one. */
    public void cacheUser(String userEmail, STId stUser) {
        // A null address or id caches nothing and reports nothing.
        if (stUser != null && userEmail != null) {
            synchronized (_userEmail2STUser) {
                STId prev = (STId) _userEmail2STUser.put(userEmail, stUser);
                if (prev != null && !prev.equals(stUser)) {
                    if (s_logger.isLoggable(Level.WARNING)) {
                        s_logger.logp(Level.WARNING, s_className, "cacheUser", "The id of " + userEmail + " changed from "
                                + prev + " to " + stUser);
                    }
                    // When an address gets a new id, the old id's reverse entry is dropped, so
                    // getUserEmail(prev) gives null rather than that address.
                    _stUser2UserEmail.remove(prev);
                }
                _stUser2UserEmail.put(stUser, userEmail);
            }
        }
    }

    public STId getSTId(String userEmail) {
        synchronized (_userEmail2STUser) {
            return (STId) _userEmail2STUser.get(userEmail);
        }
    }

    public String getUserEmail(STId stUser) {
        synchronized (_userEmail2STUser) {
            return (String) _stUser2UserEmail.get(stUser);
        }
    }
}
