/*
 * Stand-in for the client platform's telephony address: where a call is sent (an address URI, and
 * the participant and community it belongs to).
 */
package com.ibm.collaboration.realtime.telephony;

public class Address {

    private String addressUri;
    private String communityId;
    private String participantId;

    public String getAddressUri() {
        return addressUri;
    }

    public void setAddressUri(String addressUri) {
        this.addressUri = addressUri;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    @Override
    public String toString() {
        return addressUri + " (" + participantId + ")";
    }
}
