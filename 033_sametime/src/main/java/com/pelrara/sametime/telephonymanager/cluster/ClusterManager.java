/*
 * Keeps the community's server connections. connectServers asks the configuration reader for the
 * cluster's servers, which calls gotNewServer for each server and then readConfigurationCompleted;
 * only then is a ServerManager connected for each server gathered. Each ServerManager reports its
 * login and logout back through serverLoggedIn and serverLoggedOut. These keep the list of
 * logged-in servers and pass the news to every listener, adding communityConnected on the first
 * login and communityDisconnected when the list empties. getServerForNewRequest walks that list in
 * turn from a shared index, and getServerBySTId finds a server by the id it learned at login.
 */
package com.pelrara.sametime.telephonymanager.cluster;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.telephonymanager.TelephonyDataModel;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import com.pelrara.sametime.telephonymanager.config.STConfigReaderListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the cluster's servers, logs in to each one (a ServerManager per server), tells its listeners of the logins,
 * and hands out a server for each new request, in turn.
 */
public class ClusterManager implements STConfigReaderListener {
    private static String s_className = ClusterManager.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    /**
     * The one shared instance, created when the class loads; the private constructor leaves
     * getInstance as the only way in.
     */
    private static ClusterManager s_instance = new ClusterManager();
    /**
     * Registered listeners, kept without duplicates and guarded by their own lock.
     */
    private final List _listeners = new ArrayList();
    /**
     * ServerManagers found during the current configuration read that are not yet connected;
     * readConfigurationCompleted empties it.
     */
    private final List _newServers = new ArrayList();
    /**
     * Servers that have logged in and not yet logged out, in login order; this list's lock also
     * guards _nextServerIndex.
     */
    private final List _servers = new ArrayList();
    /**
     * Index of the server last handed out. The first call moves it from 0 to 1 (or stays at 0 with
     * one server), so index 0 comes last in the first round.
     */
    private int _nextServerIndex = 0;

    public static ClusterManager getInstance() {
        return s_instance;
    }

    private ClusterManager() {
    }

    public void addClusterManagerListener(ClusterManagerListener listener) {
        synchronized (_listeners) {
            // A second add of the same listener is ignored, so each listener gets each event once.
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    /** Reads the cluster's servers; each one is connected when the reading is completed. */
    public void connectServers() {
        ConfigurationManager.getInstance().readServers(this);
    }

    public void gotNewServer(String serverName, String server) {
        synchronized (_newServers) {
            _newServers.add(new ServerManager(serverName, server));
        }
    }

    public void readConfigurationCompleted() {
        Object[] servers;
        synchronized (_newServers) {
            // The list is copied and cleared under the lock, so connect runs outside it and a
            // later read starts from an empty list.
            servers = _newServers.toArray();
            _newServers.clear();
        }
        if (servers.length == 0 && s_logger.isLoggable(Level.SEVERE)) {
            s_logger.logp(Level.SEVERE, s_className, "readConfigurationCompleted", "No servers in the community");
        }
        for (int i = 0; i < servers.length; i++) {
            ((ServerManager) servers[i]).connect();
        }
    }

    void serverLoggedIn(ServerManager server) {
        boolean first;
        synchronized (_servers) {
            // first is decided under the same lock as the add, so only the login that takes the
            // list from empty to one server reports communityConnected.
            first = _servers.isEmpty();
            _servers.add(server);
        }
        // Listeners are called on a copy, outside both locks, so a listener may register others or
        // call back into this class.
        Object[] listeners = getListeners();
        for (int i = 0; i < listeners.length; i++) {
            ((ClusterManagerListener) listeners[i]).serverLoggedIn(server);
        }
        if (first) {
            for (int i = 0; i < listeners.length; i++) {
                ((ClusterManagerListener) listeners[i]).communityConnected();
            }
        }
    }

    void serverLoggedOut(ServerManager server) {
        boolean last;
        synchronized (_servers) {
            // A server that is not in the list, such as one that never logged in, produces no
            // events.
            if (!_servers.remove(server)) {
                return;
            }
            last = _servers.isEmpty();
        }
        Object[] listeners = getListeners();
        for (int i = 0; i < listeners.length; i++) {
            ((ClusterManagerListener) listeners[i]).serverLoggedOut(server);
        }
        if (last) {
            for (int i = 0; i < listeners.length; i++) {
                ((ClusterManagerListener) listeners[i]).communityDisconnected();
            }
        }
    }

    private Object[] getListeners() {
        synchronized (_listeners) {
            return _listeners.toArray();
        }
    }

    /**
     * A connected server whose watch list is ready, taking the servers in turn; null when there is none.
     */
    public ServerManager getServerForNewRequest() {
        synchronized (_servers) {
            // Each server is tried at most once, starting after the last one handed out. For
            // example, with 3 servers and the index at 2, it tries 0, then 1, then 2.
            for (int n = 0; n < _servers.size(); n++) {
                // The modulo uses the current size, so the index stays in range after servers have
                // been removed.
                _nextServerIndex = (_nextServerIndex + 1) % _servers.size();
                ServerManager server = (ServerManager) _servers.get(_nextServerIndex);
                // A server counts only while it is connected and the data model holds a watch list
                // for its URL.
                if (server.isConnected()
                        && TelephonyDataModel.getInstance().getWatchListForServer(server.getServerURL()) != null) {
                    return server;
                }
            }
        }
        return null;
    }

    /** The connected server of that id, or null. */
    public ServerManager getServerBySTId(STId serverId) {
        synchronized (_servers) {
            for (int i = 0; i < _servers.size(); i++) {
                ServerManager server = (ServerManager) _servers.get(i);
                // Servers whose id is still null are skipped rather than compared.
                if (server.getServerId() != null && server.getServerId().equals(serverId)) {
                    return server;
                }
            }
        }
        return null;
    }
}
