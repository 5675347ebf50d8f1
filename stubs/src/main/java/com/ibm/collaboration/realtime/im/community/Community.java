/*
 * Stand-in for the client platform's community: a community server the client is logged in to,
 * with the id of the local user there.
 */
package com.ibm.collaboration.realtime.im.community;

public class Community {

    private final String id;
    private final String userId;

    public Community(String id, String userId) {
        this.id = id;
        this.userId = userId;
    }

    public String getId() {
        return id;
    }

    /** The local user's id in this community. */
    public String getUserId() {
        return userId;
    }
}
