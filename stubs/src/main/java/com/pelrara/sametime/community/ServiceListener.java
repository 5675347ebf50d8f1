// Stand-in for the community server toolkit: the listener told when a sensed service is available.
package com.pelrara.sametime.community;

public interface ServiceListener {
    void serviceAvailable(ServiceEvent event);
}
