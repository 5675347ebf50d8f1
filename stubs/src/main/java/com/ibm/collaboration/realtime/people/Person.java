/*
 * Stand-in for the client platform's person (a contact of a community, with presence status).
 */
package com.ibm.collaboration.realtime.people;

public class Person {

    private final String contactId;
    private final String communityId;
    private final String displayName;
    private volatile int status;

    public Person(String contactId, String communityId, String displayName, int status) {
        this.contactId = contactId;
        this.communityId = communityId;
        this.displayName = displayName;
        this.status = status;
    }

    public String getContactId() {
        return contactId;
    }

    public String getCommunityId() {
        return communityId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The presence status; 1 is online (active). */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return displayName + " <" + contactId + ">";
    }
}
