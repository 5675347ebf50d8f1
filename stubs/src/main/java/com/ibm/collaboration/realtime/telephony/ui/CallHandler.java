/*
 * Stand-in for the client platform's telephony user interface: finds a call for the call windows.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

public final class CallHandler {

    private CallHandler() {
    }

    /** The call of that id, or null. */
    public static Call getCall(String callId) {
        try {
            return CallFactory.getInstance().createCallManager().getCall(callId);
        } catch (TelephonyServiceException e) {
            return null;
        }
    }
}
