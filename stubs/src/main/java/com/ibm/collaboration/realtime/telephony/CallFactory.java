/*
 * Stand-in for the client platform's telephony factory. Every call manager it hands out is the
 * client's one call manager.
 */
package com.ibm.collaboration.realtime.telephony;

public class CallFactory {

    private static final CallFactory INSTANCE = new CallFactory();

    private final CallManager callManager = new CallManager();

    private CallFactory() {
    }

    public static CallFactory getInstance() {
        return INSTANCE;
    }

    public CallManager createCallManager() {
        return callManager;
    }

    public Address createAddress() {
        return new Address();
    }
}
