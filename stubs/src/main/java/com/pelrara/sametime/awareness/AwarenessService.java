// Stand-in for the community server toolkit: the awareness service: watch lists of users' statuses.
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STCompApi;

public interface AwarenessService extends STCompApi {
    String COMP_NAME = "com.pelrara.sametime.awareness.AwarenessComp";

    WatchList createWatchList();

    void addAwarenessServiceListener(AwarenessServiceListener listener);

    void removeAwarenessServiceListener(AwarenessServiceListener listener);
}
