/*
 * Turns telephony user ids into community ids, using one lookup Resolver per logged-in server
 * session. resolve merges requests for the same id into one pending list and sends a single lookup
 * through the resolver of the server getServerForNewRequest picks, or through any resolver when
 * that server has none. The first resolver to appear sends every pending id and then tells the
 * parent that resolving is ready. When a server logs out, its resolver is removed and every
 * pending id is sent again through another resolver; with none left, the ids are dropped.
 * Successful answers are cached, and each answer reaches the parent once per pending request.
 */
package com.pelrara.sametime.telephonymanager.resolve;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.lookup.LookupEvent;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.LookupServiceListener;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;
import com.pelrara.sametime.telephonymanager.TelephonyEvent;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;
import com.pelrara.sametime.telephonymanager.resolve.cache.UsersCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves telephony user ids (e-mail addresses) to community ids through the lookup service of the servers: one
 * resolver per logged-in server. Requests for the same id are merged and answered by one result; results are cached.
 */
public class NameResolver implements ResolveListener {
    private static String s_className = NameResolver.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    /**
     * The one shared instance; the private constructor leaves getInstance as the only way in.
     */
    private static NameResolver s_instance = new NameResolver();
    /**
     * Resolvers keyed by each server's STSession. Every change to this map is also made under the
     * _usersToResolve lock.
     */
    private final Hashtable _resolvers = new Hashtable();
    /**
     * Telephony user id mapped to the TelephonyEvents waiting for its answer. A key is present
     * while its lookup has been sent or is waiting for a resolver.
     */
    private final HashMap _usersToResolve = new HashMap();
    /**
     * Must be set before the first resolver is created or the first answer arrives, since those
     * paths call it.
     */
    private NameResolverListener _parent;

    public static NameResolver getInstance() {
        return s_instance;
    }

    private NameResolver() {
    }

    public void setParent(NameResolverListener parent) {
        _parent = parent;
    }

    /** The cached community id of the telephony user, or null. */
    public STId getSTUser(String telUserId) {
        // Reads the cache only and never starts a lookup.
        return UsersCache.getInstance().getSTId(telUserId);
    }

    /** Resolves the id; the answer goes to the parent with the original request. */
    public void resolve(String telUserId, TelephonyEvent original) {
        Resolver resolver = null;
        synchronized (_usersToResolve) {
            List pending = (List) _usersToResolve.get(telUserId);
            // A request for an id that is already pending is only queued, and the one lookup
            // answers both. For example, two events for the same address give one resolve call and
            // two nameResolved calls.
            if (pending != null) {
                pending.add(original);
                return;
            }
            pending = new ArrayList();
            pending.add(original);
            _usersToResolve.put(telUserId, pending);
            // The pick moves ClusterManager's shared index forward even when the chosen server has
            // no resolver yet.
            ServerManager server = ClusterManager.getInstance().getServerForNewRequest();
            if (server != null) {
                resolver = (Resolver) _resolvers.get(server.getSTSession());
            }
            // that server's lookup service may not be available yet: another server's resolver answers
            if (resolver == null && !_resolvers.isEmpty()) {
                resolver = (Resolver) _resolvers.values().iterator().next();
            }
        }
        // The lookup runs outside the lock. With no resolver, the request stays pending until
        // resolverCreated sends it.
        if (resolver != null) {
            resolver.resolve(telUserId);
        } else if (s_logger.isLoggable(Level.WARNING)) {
            s_logger.logp(Level.WARNING, s_className, "resolve", "No resolver for " + telUserId + ", request kept");
        }
    }

    /** Creates a resolver for the server once its lookup service is available. */
    public void serverLoggedIn(ServerManager server) {
        final STSession session = server.getSTSession();
        final LookupService lookup = (LookupService) session.getCompApi("com.pelrara.sametime.lookup.LookupComp");
        lookup.addLookupServiceListener(new LookupServiceListener() {
            public void serviceAvailable(LookupEvent event) {
                // The listener removes itself, so each call gets one resolver, created on the
                // first serviceAvailable.
                lookup.removeLookupServiceListener(this);
                resolverCreated(session, lookup.createResolver(true, true, true, false));
            }
        });
    }

    private void resolverCreated(STSession session, Resolver resolver) {
        // The resolve listener is added before the resolver goes into the map, so no answer from
        // it is missed.
        resolver.addResolveListener(this);
        boolean first;
        List unsent = null;
        synchronized (_usersToResolve) {
            _resolvers.put(session, resolver);
            // first holds only for the resolver that takes the map from empty to one entry. Later
            // resolvers send nothing when created, because resolve always finds a resolver while
            // the map is not empty.
            first = _resolvers.size() == 1;
            if (first) {
                // The pending ids are copied under the lock; they are sent after it is released.
                unsent = new ArrayList(_usersToResolve.keySet());
            }
        }
        if (first) {
            resolveAll(resolver, unsent);
            // The parent is told only after the pending ids have been sent.
            _parent.resolveIsReady();
        }
    }

    private void resolveAll(Resolver resolver, List telUserIds) {
        for (int i = 0; i < telUserIds.size(); i++) {
            resolver.resolve((String) telUserIds.get(i));
        }
    }

    public void serverLoggedOut(ServerManager server) {
        Resolver other = null;
        List inFlight = null;
        synchronized (_usersToResolve) {
            // A server that never got a resolver leaves this null, so nothing is sent again.
            Resolver resolver = (Resolver) _resolvers.remove(server.getSTSession());
            if (resolver != null) {
                resolver.removeResolveListener(this);
            }
            if (_resolvers.isEmpty()) {
                // With no resolver left, every pending request is dropped without any call to the
                // parent.
                _usersToResolve.clear();
            } else if (resolver != null) {
                other = (Resolver) _resolvers.values().iterator().next();
                // Every pending id is sent again, not only those that went through the lost
                // server, since the resolver used for each id is not recorded. A second answer for
                // an id finds an empty pending list.
                inFlight = new ArrayList(_usersToResolve.keySet());
            }
        }
        if (other != null) {
            resolveAll(other, inFlight);
        }
    }

    public void resolved(ResolveEvent event) {
        STId stId = ((STUser) event.getResolved()).getId();
        UsersCache.getInstance().cacheUser(event.getName(), stId);
        // An answer for an id with nothing pending still updates the cache but makes no parent
        // call.
        List pending = takePending(event.getName());
        for (int i = 0; i < pending.size(); i++) {
            _parent.nameResolved(event.getName(), stId, (TelephonyEvent) pending.get(i));
        }
    }

    public void resolveConflict(ResolveEvent event) {
        failed(event.getName(), event.getReason());
    }

    public void resolveFailed(ResolveEvent event) {
        // Only the first of the failed names is taken.
        failed(event.getFailedNames()[0], event.getReason());
    }

    private void failed(String telUserId, int reason) {
        if (s_logger.isLoggable(Level.FINE)) {
            s_logger.logp(Level.FINE, s_className, "failed", "Resolving " + telUserId + " failed, reason " + reason);
        }
        List pending = takePending(telUserId);
        for (int i = 0; i < pending.size(); i++) {
            _parent.nameResolveFailed(telUserId, (TelephonyEvent) pending.get(i), reason);
        }
    }

    private List takePending(String telUserId) {
        synchronized (_usersToResolve) {
            List pending = (List) _usersToResolve.remove(telUserId);
            // Removing the list ends the merging for that id, so a later request for it starts a
            // new lookup.
            return pending == null ? new ArrayList() : pending;
        }
    }
}
