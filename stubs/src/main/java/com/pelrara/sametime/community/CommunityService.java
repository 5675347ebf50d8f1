// Stand-in for the community server toolkit: the state of a login and the services of its server.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;

public interface CommunityService extends STCompApi {
    void addLoginListener(LoginListener listener);

    void removeLoginListener(LoginListener listener);

    Login getLogin();

    boolean isLoggedIn();

    ConnectionInfo getConnectionInfo();

    void addServiceListener(ServiceListener listener);

    void removeServiceListener(ServiceListener listener);

    /** Asks to be told (serviceAvailable) when the service type is available on the server. */
    void senseService(int serviceType);
}
