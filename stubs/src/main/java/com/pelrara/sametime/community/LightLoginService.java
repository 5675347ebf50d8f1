// Stand-in for the community server toolkit: a passive login of a user through a server application's connection, without credentials.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import java.net.InetAddress;

public interface LightLoginService extends STCompApi {
    void setLoginType(short type);

    void setLoginProperty(short property);

    void addLoginListener(LoginListener listener);

    void removeLoginListener(LoginListener listener);

    void loginWithoutCredentials(String userId, ServerAppService via, InetAddress address);

    boolean isLoggedIn();

    void logout();
}
