package com.pelrara.sametime.telephonymanager.exceptions;

/**
 * Thrown by TelephonyAdapterService.initiate when the base configuration the adapter needs is missing.
 */
public class MissingConfigurationInfoException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message names the missing file or property.
     */
    public MissingConfigurationInfoException(String message) {
        super(message);
    }
}
