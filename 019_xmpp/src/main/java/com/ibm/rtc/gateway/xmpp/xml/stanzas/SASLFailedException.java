/*
 * Checked exception whose four constructors pass the optional message and cause straight to
 * Exception.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

public class SASLFailedException extends Exception {
    public SASLFailedException() {
    }

    public SASLFailedException(String message) {
        super(message);
    }

    public SASLFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SASLFailedException(Throwable cause) {
        super(cause);
    }
}
