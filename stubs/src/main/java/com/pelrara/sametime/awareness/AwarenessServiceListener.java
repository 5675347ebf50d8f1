// Stand-in for the community server toolkit: the listener of the awareness service's availability.
package com.pelrara.sametime.awareness;

public interface AwarenessServiceListener {
    void serviceAvailable(AwarenessServiceEvent event);

    void serviceUnavailable(AwarenessServiceEvent event);
}
