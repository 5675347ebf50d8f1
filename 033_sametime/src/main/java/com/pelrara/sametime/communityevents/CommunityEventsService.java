/*
 * Declares the registration contract of the community events component: an add and a remove method
 * for each listener interface in this package, plus the name the component is known by. Each event
 * family has its own listener type, so a caller subscribes only to the events it needs. A listener
 * of CommunityEventsServiceListener hears whether the service itself is up, which the others
 * depend on.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * The community events service: listeners for community-wide events (logins, statuses, privacy lists, users online,
 * stored data, server applications, services). A listener added after others first gets the events it missed.
 */
public interface CommunityEventsService extends STCompApi {
    /**
     * A class name string used as the service's component name.
     */
    String COMP_NAME = "com.pelrara.sametime.communityevents.CommunityEventsComp";

    /**
     * Registers for the service's own availability, delivered as CommunityEventsServiceEvent.
     */
    void addCommunityEventsServiceListener(CommunityEventsServiceListener listener);

    void removeCommunityEventsServiceListener(CommunityEventsServiceListener listener);

    /**
     * Logins and logouts arrive as UserLoginEvent with the reporting server.
     */
    void addUserLoginListener(UserLoginListener listener);

    void removeUserLoginListener(UserLoginListener listener);

    /**
     * Failed logins carry the login id, status, client address and opaque server data.
     */
    void addUserLoginFailedListener(UserLoginFailedListener listener);

    void removeLoginFailedListener(UserLoginFailedListener listener);

    void addUserStatusListener(UserStatusListener listener);

    void removeUserStatusListener(UserStatusListener listener);

    void addUserPrivacyListener(UserPrivacyListener listener);

    void removeUserPrivacyListener(UserPrivacyListener listener);

    /**
     * Online and offline events carry only an STId, not a full user object.
     */
    void addUserOnlineListener(UserOnlineListener listener);

    void removeUserOnlineListener(UserOnlineListener listener);

    void addUserStorageListener(UserStorageListener listener);

    void removeUserStorageListener(UserStorageListener listener);

    /**
     * Server application logins carry the application's name and port besides its user instance.
     */
    void addSALoginListener(SALoginListener listener);

    void removeSALoginListener(SALoginListener listener);

    /**
     * Each service event lists the service types at one login.
     */
    void addServiceAvailableListener(ServiceAvailableListener listener);

    void removeServiceAvailableListener(ServiceAvailableListener listener);
}
