// Stand-in for the community server toolkit: the listener of the online directory service.
package com.pelrara.sametime.onlinedirectory;

public interface OnlineDirectoryServiceListener {
    void serviceAvailable(OnlineDirectoryServiceEvent event);

    void serviceUnavailable(OnlineDirectoryServiceEvent event);
}
