/*
 * Stand-in for the client platform's service hub: the exception thrown when a service cannot be had.
 */
package com.ibm.collaboration.realtime.servicehub;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
