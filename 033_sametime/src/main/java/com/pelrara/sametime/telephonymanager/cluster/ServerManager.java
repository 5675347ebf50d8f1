/*
 * Owns one server application login to one server of the cluster. connect builds a private
 * STSession with the community, awareness, user attribute and lookup components, registers itself
 * for login events and logs in. loggedIn records the server's id, marks the manager connected,
 * resets the attempt count and tells ClusterManager. loggedOut tells ClusterManager only if the
 * manager was connected, and any reason other than 0 starts the reconnect timer. Each timer tick
 * logs in again while still disconnected, counting attempts against the configured maximum.
 */
package com.pelrara.sametime.telephonymanager.cluster;

import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server application login to one server of the cluster, with its own session and components, and a reconnect
 * timer after a logout that was not asked for.
 */
public class ServerManager implements LoginListener, TimerListener {
    private static String s_className = ServerManager.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    /**
     * connect looks up the STBase component as the ServerAppService; NameResolver asks this
     * session for the lookup component.
     */
    private static final String[] COMPONENTS = {"com.pelrara.sametime.community.STBase",
            "com.pelrara.sametime.awareness.AwarenessComp", "com.pelrara.sametime.userattributesa.UserAttributeSAComp",
            "com.pelrara.sametime.lookup.LookupComp"};
    private final String _serverName;
    private final String _serverURL;
    /**
     * Both the session and the service stay null until connect gets past the session constructor,
     * so getSTSession returns null before then.
     */
    private STSession _stSession;
    private ServerAppService _saService;
    /**
     * Set from the login event and kept after a logout; ClusterManager.getServerBySTId compares
     * against it.
     */
    private STId _serverId;
    private boolean _connected;
    private final long _reconnectTimeout;
    private final int _maxReconnectAttempts;
    /**
     * Reconnect attempts made since the last successful login.
     */
    private int _reconnectAttemptsCounter = 0;
    private final Timer _reconnectTimer;

    /**
     * @param serverName the server's name in the cluster configuration
     * @param serverURL the server's host name
     */
    public ServerManager(String serverName, String serverURL) {
        _serverName = serverName;
        _serverURL = serverURL;
        _reconnectTimeout = ConfigurationManager.getInstance().getServerReconnectTimeout();
        _maxReconnectAttempts = ConfigurationManager.getInstance().getMaxServerReconnectAttempts();
        // The timeout and the maximum number of attempts are read from ConfigurationManager once,
        // here. This single timer is started again by each logout that was not asked for.
        _reconnectTimer = new Timer(_reconnectTimeout, this);
    }

    /** Creates the session of this server and logs in. */
    void connect() {
        try {
            // The name is built from the server name and toString, which gives the name and URL.
            // If the constructor throws DuplicateObjectException, the error is logged and connect
            // returns without a session or a login.
            _stSession = new STSession("TelephonyServer " + _serverName + " " + this);
        } catch (DuplicateObjectException e) {
            if (s_logger.isLoggable(Level.SEVERE)) {
                s_logger.logp(Level.SEVERE, s_className, "connect", e.getLocalizedMessage());
            }
            return;
        }
        _stSession.loadComponents(COMPONENTS);
        _saService = (ServerAppService) _stSession.getCompApi("com.pelrara.sametime.community.STBase");
        // The login listener is added before login is called, so the events of that login reach
        // loggedIn and loggedOut.
        _saService.addLoginListener(this);
        _stSession.start();
        login();
    }

    private void login() {
        if (s_logger.isLoggable(Level.FINE)) {
            s_logger.logp(Level.FINE, s_className, "login", "Login to: " + _serverName + ", URL: " + _serverURL);
        }
        // A new connection is built on each login, first or reconnect, on the configured port
        // (1533 by default).
        Connection[] conns = {new SocketConnection(ConfigurationManager.getInstance().getSametimeServerPort(), 17000)};
        _saService.setConnectivity(conns);
        _saService.loginAsServerApp(_serverURL, (short) 8192, "Telephony Manager SA", null);
    }

    public void loggedIn(LoginEvent event) {
        _serverId = event.getLogin().getServer().getId();
        _connected = true;
        // A successful login resets the count, so a later outage gets the full number of attempts
        // again.
        _reconnectAttemptsCounter = 0;
        if (s_logger.isLoggable(Level.INFO)) {
            s_logger.logp(Level.INFO, s_className, "loggedIn", "Logged in to " + _serverName + " (" + _serverId + ")");
        }
        ClusterManager.getInstance().serverLoggedIn(this);
    }

    /** A logout with a reason other than 0 (asked for) starts the reconnect timer. */
    public void loggedOut(LoginEvent event) {
        int reason = event.getReason();
        if (s_logger.isLoggable(Level.INFO)) {
            s_logger.logp(Level.INFO, s_className, "loggedOut", "Logged out of " + _serverName + ", reason " + reason);
        }
        // The flag keeps ClusterManager from hearing of this server's logout twice when several
        // logouts arrive in a row.
        if (_connected) {
            _connected = false;
            ClusterManager.getInstance().serverLoggedOut(this);
        }
        // Reason 0 leaves the manager disconnected with no timer, while every other reason starts
        // the timer each time it is reported.
        if (reason != 0) {
            _reconnectTimer.start();
        }
    }

    /** Logs in again while disconnected, until the maximum number of attempts is reached. */
    public boolean timerTick() {
        // The counter counts up from 0. With the default maximum of -1 it never matches, so
        // attempts go on without limit. With a maximum of 3, ticks one to three log in and the
        // fourth finds the counter at 3 and does nothing.
        if (!_connected && _reconnectAttemptsCounter != _maxReconnectAttempts) {
            _reconnectAttemptsCounter++;
            login();
        }
        return false;
    }

    public String getServerName() {
        return _serverName;
    }

    public String getServerURL() {
        return _serverURL;
    }

    public STSession getSTSession() {
        return _stSession;
    }

    public STId getServerId() {
        return _serverId;
    }

    public boolean isConnected() {
        return _connected;
    }

    /**
     * Used in log lines and in the session name built by connect.
     */
    public String toString() {
        return _serverName + " (" + _serverURL + ")";
    }
}
