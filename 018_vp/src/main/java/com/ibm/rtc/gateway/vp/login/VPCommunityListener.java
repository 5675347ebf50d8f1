package com.ibm.rtc.gateway.vp.login;

/**
 * Interface for receiving events about logging in/out to/from VP community
 *
 */
public interface VPCommunityListener {
    /**
     * Invoked when VPCommunity logged in successfully
     */
    void vpCommunityConnected();
    
    /**
     * Invoked when VPCommunity was disconnected
     */
    void vpCommunityDisconnected();
}
