/*
 * Holds the adapter's configuration, read through the shared TelephonyPropertiesReader.
 * checkConfiguration loads the properties and throws when the file or the connecting server
 * property is absent. readConfiguration loads them again, builds a new status-to-action table and
 * then tells every registered ConfigurationListener. The typed getters read a key, trim the value
 * and fall back to a default when it is missing, empty or not a number. readServers hands the
 * reading of the cluster's servers to STConfigurationReader, with the caller as its listener.
 */
package com.pelrara.sametime.telephonymanager.config;

import com.pelrara.sametime.telephonymanager.exceptions.MissingConfigurationInfoException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The telephony adapter's configuration: the telephony properties, the status-to-action table, and the reading of the
 * community cluster's servers.
 */
public class ConfigurationManager {
    private static String s_className = ConfigurationManager.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    private static final String CONNECTING_SERVER_KEY = "connecting.server.dns";
    private static final String SERVER_PORT_KEY = "server.port";
    private static final String RECONNECT_TIMEOUT_KEY = "server.reconnect.timeout";
    private static final String RECONNECT_ATTEMPTS_KEY = "server.reconnect.attempts";
    /**
     * Defaults that getNumber returns when a key is absent, empty or unparsable: port 1533, a
     * reconnect timeout of 60 000 ms, and -1 attempts, which ServerManager's counter never
     * reaches.
     */
    private static final int DEFAULT_SERVER_PORT = 1533;
    private static final long DEFAULT_RECONNECT_TIMEOUT = 60 * 1000;
    private static final int DEFAULT_RECONNECT_ATTEMPTS = -1;
    /**
     * The one shared instance; the private constructor leaves getInstance as the only way in.
     */
    private static ConfigurationManager s_instance = new ConfigurationManager();
    private final List _listeners = new ArrayList();
    /**
     * Null until readConfiguration has run once, then replaced as a whole on each read.
     */
    private StatusToActionTable _statusToActionTable;

    public static ConfigurationManager getInstance() {
        return s_instance;
    }

    private ConfigurationManager() {
    }

    public void addConfigurationListener(ConfigurationListener listener) {
        synchronized (_listeners) {
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    /**
     * Reads the telephony properties and checks that the base configuration is there: the properties file and the
     * community server to connect to.
     */
    public void checkConfiguration() throws MissingConfigurationInfoException {
        // load returns false when neither the file named by the system property nor the class path
        // resource can be opened.
        if (!TelephonyPropertiesReader.getInstance().load()) {
            throw new MissingConfigurationInfoException("The telephony properties file was not found");
        }
        String server = getValue(CONNECTING_SERVER_KEY);
        // getValue has already trimmed the value, so a value of only spaces counts as missing,
        // like an absent key.
        if (server == null || server.trim().length() == 0) {
            throw new MissingConfigurationInfoException("The property " + CONNECTING_SERVER_KEY + " is missing");
        }
    }

    /**
     * Reads the properties and the status-to-action table, then tells the listeners.
     */
    public void readConfiguration() {
        // The result of load is not checked here. With no file the properties are empty, getValue
        // returns null, and the number getters return their defaults.
        TelephonyPropertiesReader.getInstance().load();
        StatusToActionTable table = new StatusToActionTable();
        table.readConfiguration(this);
        // The new table replaces the old one only after its own read has finished.
        _statusToActionTable = table;
        Object[] listeners;
        synchronized (_listeners) {
            // Listeners are copied under the lock and called outside it.
            listeners = _listeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++) {
            ((ConfigurationListener) listeners[i]).readConfigurationCompleted();
        }
    }

    public StatusToActionTable getStatusToActionTable() {
        return _statusToActionTable;
    }

    /** Reads the servers of the community cluster through the configuration service, for the listener. */
    public void readServers(STConfigReaderListener listener) {
        STConfigurationReader reader = STConfigurationReader.getInstance();
        // The reader is one shared instance, and each call replaces its listener; ClusterManager
        // passes itself.
        reader.setConfigReaderListener(listener);
        reader.readSTConfiguration();
    }

    public String getValue(String key) {
        String value = TelephonyPropertiesReader.getInstance().getProperties().getProperty(key);
        // Values are trimmed, so " 1533 " reads as 1533; a missing key gives null.
        return value == null ? null : value.trim();
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = getValue(key);
        // A missing or empty value gives the default. Any other text is true only when it equals
        // "true" ignoring case, so "yes" gives false.
        return value == null || value.length() == 0 ? defaultValue : Boolean.valueOf(value).booleanValue();
    }

    public int getSametimeServerPort() {
        // The long is cast to int, so a value outside the int range wraps.
        return (int) getNumber(SERVER_PORT_KEY, DEFAULT_SERVER_PORT);
    }

    public long getServerReconnectTimeout() {
        return getNumber(RECONNECT_TIMEOUT_KEY, DEFAULT_RECONNECT_TIMEOUT);
    }

    public int getMaxServerReconnectAttempts() {
        return (int) getNumber(RECONNECT_ATTEMPTS_KEY, DEFAULT_RECONNECT_ATTEMPTS);
    }

    private long getNumber(String key, long defaultValue) {
        String value = getValue(key);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        try {
            // "60000" gives 60000, while "60s" fails to parse, is logged as a warning and gives
            // the default.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            if (s_logger.isLoggable(Level.WARNING)) {
                s_logger.logp(Level.WARNING, s_className, "getNumber", "Bad value of " + key + ": " + value);
            }
            return defaultValue;
        }
    }
}
