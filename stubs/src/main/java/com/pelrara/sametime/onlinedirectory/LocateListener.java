// Stand-in for the community server toolkit: the listener of a locator.
package com.pelrara.sametime.onlinedirectory;

public interface LocateListener {
    void userLocated(LocateEvent event);

    void groupLocated(LocateEvent event);

    void locateFailed(LocateEvent event);
}
