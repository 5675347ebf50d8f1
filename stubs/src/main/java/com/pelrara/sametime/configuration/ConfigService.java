// Stand-in for the community server toolkit: the configuration service of the community.
package com.pelrara.sametime.configuration;

import com.pelrara.sametime.core.comparch.STCompApi;

public interface ConfigService extends STCompApi {
    String COMP_NAME = "com.pelrara.sametime.configuration.ConfigComp";

    void addConfigServiceListener(ConfigServiceListener listener);

    void removeConfigServiceListener(ConfigServiceListener listener);

    /** Asks for the configuration under a path; it comes in onConfigChanged. */
    void subscribe(String path);
}
