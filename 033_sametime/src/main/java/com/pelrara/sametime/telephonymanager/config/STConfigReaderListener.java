package com.pelrara.sametime.telephonymanager.config;

/**
 * Told of each server of the community cluster that STConfigurationReader finds, and when it is done.
 */
public interface STConfigReaderListener {
    /**
     * @param serverName the server's name in the cluster configuration
     * @param server the server's fully qualified name, or its host name
     */
    void gotNewServer(String serverName, String server);

    /**
     * Called once a readSTConfiguration run has reported its servers.
     */
    void readConfigurationCompleted();
}
