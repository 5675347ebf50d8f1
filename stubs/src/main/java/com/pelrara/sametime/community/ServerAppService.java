// Stand-in for the community server toolkit: the login of a server application.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.util.connection.Connection;

public interface ServerAppService extends STCompApi {
    void addLoginListener(LoginListener listener);

    void removeLoginListener(LoginListener listener);

    void setConnectivity(Connection[] connections);

    /** Logs in to the community server host as a server application offering the given service types. */
    void loginAsServerApp(String host, short loginType, String appName, int[] serviceTypes);

    void logout();

    boolean isLoggedIn();

    /** Announces service types this server application offers from now on. */
    void serviceUp(int[] serviceTypes);
}
