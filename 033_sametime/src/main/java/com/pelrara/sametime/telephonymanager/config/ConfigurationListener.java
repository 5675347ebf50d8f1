package com.pelrara.sametime.telephonymanager.config;

/**
 * Told when the configuration has been read.
 */
public interface ConfigurationListener {
    /**
     * Called from readConfiguration after the new status-to-action table is in place.
     */
    void readConfigurationCompleted();
}
