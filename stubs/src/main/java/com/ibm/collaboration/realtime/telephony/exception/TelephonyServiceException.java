/*
 * Stand-in for the client platform's telephony: the exception a telephony service call raises.
 */
package com.ibm.collaboration.realtime.telephony.exception;

public class TelephonyServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public TelephonyServiceException(String message) {
        super(message);
    }
}
