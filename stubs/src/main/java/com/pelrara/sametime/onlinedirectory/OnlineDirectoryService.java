// Stand-in for the community server toolkit: the online directory service: where users are.
package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.core.comparch.STCompApi;

public interface OnlineDirectoryService extends STCompApi {
    String COMP_NAME = "com.pelrara.sametime.onlinedirectory.OnlineDirectoryComp";

    void addOnlineDirectoryServiceListener(OnlineDirectoryServiceListener listener);

    void removeOnlineDirectoryServiceListener(OnlineDirectoryServiceListener listener);

    Locator createLocator();
}
