/*
 * Stand-in for the client platform's telephony call manager: the calls the client holds, by id.
 */
package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallManager {

    private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();

    CallManager() {
    }

    /** The call of that id, or null when there is none; an exception when no id is given. */
    public Call getCall(String callId) throws TelephonyServiceException {
        if (callId == null) {
            throw new TelephonyServiceException("No call id");
        }
        return calls.get(callId);
    }

    public void addCall(Call call) {
        calls.put(call.getId(), call);
    }
}
