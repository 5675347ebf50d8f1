package com.pelrara.sametime.telephonymanager.cluster;

/**
 * Told of the logins to the cluster's servers and of the community's state.
 */
public interface ClusterManagerListener {
    /**
     * Called with the server whose login has just succeeded.
     */
    void serverLoggedIn(ServerManager server);

    /**
     * Listeners may publish again through other servers here, as PreST80FailoverHandler does.
     */
    void serverLoggedOut(ServerManager server);

    /** The first server of the cluster logged in. */
    void communityConnected();

    /** The last server of the cluster logged out. */
    void communityDisconnected();
}
