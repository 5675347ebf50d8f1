// Stand-in for the community server toolkit: the listener of a watch list.
package com.pelrara.sametime.awareness;

public interface StatusListener {
    void userStatusChanged(StatusEvent event);

    void groupCleared(StatusEvent event);
}
