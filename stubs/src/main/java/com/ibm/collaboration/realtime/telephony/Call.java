/*
 * Stand-in for the client platform's telephony call: an in-memory call that rings, is connected and
 * ends, with its participants and capabilities. A redirect or transfer ends the call here and keeps
 * the address it went to; no telephony server is behind it.
 */
package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Call {

    private enum State { RINGING, CONNECTED, ENDED }

    private final String id;
    private final boolean telephoneCall;
    private final Date startTime;
    private final Set<String> capabilities;
    private final List<Participant> participants = new CopyOnWriteArrayList<Participant>();
    private volatile Participant localParticipant;
    private volatile State state = State.RINGING;
    private volatile boolean recording;
    private volatile Address redirectedTo;
    private volatile Address transferredTo;

    /** A ringing call; capabilities are method names such as "transferCall". */
    public Call(String id, boolean telephoneCall, Date startTime, String... capabilities) {
        this.id = id;
        this.telephoneCall = telephoneCall;
        this.startTime = startTime;
        this.capabilities = new HashSet<String>(Arrays.asList(capabilities));
    }

    public String getId() {
        return id;
    }

    public boolean isTelephoneCall() {
        return telephoneCall;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean isCapabilitySupported(String capability) {
        return capabilities.contains(capability);
    }

    /** Ringing or connected. */
    public boolean isActive() {
        return state != State.ENDED;
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    public boolean isEnded() {
        return state == State.ENDED;
    }

    public void connect() {
        if (state == State.RINGING) {
            state = State.CONNECTED;
        }
    }

    public void end() {
        state = State.ENDED;
        recording = false;
    }

    public void addParticipant(Participant participant, boolean local) {
        participants.add(participant);
        if (local) {
            localParticipant = participant;
        }
    }

    public Participant getLocalParticipant() throws TelephonyServiceException {
        checkNotEnded();
        return localParticipant;
    }

    public List<Participant> getParticipants() throws TelephonyServiceException {
        checkNotEnded();
        return new ArrayList<Participant>(participants);
    }

    /** Sends a ringing call on to another address; the call ends here. */
    public void redirectIncomingCall(Address address) throws TelephonyServiceException {
        check("redirectIncomingCall", state == State.RINGING, address);
        redirectedTo = address;
        end();
    }

    /** Hands a connected call over to another address; the call ends here. */
    public void transferCall(Address address) throws TelephonyServiceException {
        check("transferCall", state == State.CONNECTED, address);
        transferredTo = address;
        end();
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void stopRecording() throws TelephonyServiceException {
        checkNotEnded();
        recording = false;
    }

    public Address getRedirectedTo() {
        return redirectedTo;
    }

    public Address getTransferredTo() {
        return transferredTo;
    }

    private void checkNotEnded() throws TelephonyServiceException {
        if (state == State.ENDED) {
            throw new TelephonyServiceException("Call " + id + " has ended");
        }
    }

    private void check(String capability, boolean rightState, Address address) throws TelephonyServiceException {
        if (!isCapabilitySupported(capability)) {
            throw new TelephonyServiceException(capability + " is not supported by call " + id);
        }
        if (!rightState) {
            throw new TelephonyServiceException(capability + " is not possible, call " + id + " is " + state);
        }
        if (address == null || address.getAddressUri() == null) {
            throw new TelephonyServiceException(capability + ": no address");
        }
    }

    @Override
    public String toString() {
        String to = redirectedTo != null ? ", redirected to " + redirectedTo
                : transferredTo != null ? ", transferred to " + transferredTo : "";
        return "call " + id + " " + state + to;
    }
}
