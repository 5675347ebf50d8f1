/*
 * Stand-in for the client platform's community service: the communities the client knows, by id.
 */
package com.ibm.collaboration.realtime.im.community;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommunityService {

    public static final String SERVICE_TYPE = "com.ibm.collaboration.realtime.im.community.CommunityService";

    private final Map<String, Community> communities = new ConcurrentHashMap<String, Community>();

    /** The community of that id, or null. */
    public Community getCommunity(String communityId) {
        return communityId == null ? null : communities.get(communityId);
    }

    public void addCommunity(Community community) {
        communities.put(community.getId(), community);
    }
}
