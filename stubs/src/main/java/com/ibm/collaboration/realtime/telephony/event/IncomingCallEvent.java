/*
 * Stand-in for the client platform's telephony: the event of a call coming in (still ringing).
 */
package com.ibm.collaboration.realtime.telephony.event;

public class IncomingCallEvent {

    private final String callId;
    private final String callerName;
    private final String participantId;
    private final boolean telephoneCall;

    public IncomingCallEvent(String callId, String callerName, String participantId, boolean telephoneCall) {
        this.callId = callId;
        this.callerName = callerName;
        this.participantId = participantId;
        this.telephoneCall = telephoneCall;
    }

    public String getCallId() {
        return callId;
    }

    public String getCallerName() {
        return callerName;
    }

    /** The id of the calling participant. */
    public String getParticipantId() {
        return participantId;
    }

    public boolean isTelephoneCall() {
        return telephoneCall;
    }
}
