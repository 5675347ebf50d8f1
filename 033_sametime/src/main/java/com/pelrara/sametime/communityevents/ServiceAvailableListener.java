package com.pelrara.sametime.communityevents;

/**
 * Told when services come up or go down in the community.
 */
public interface ServiceAvailableListener {
    /**
     * Gets the type 81 events; servicesUnavailable gets type 82.
     */
    void servicesAvailable(ServiceAvailableEvent event);

    void servicesUnavailable(ServiceAvailableEvent event);
}
