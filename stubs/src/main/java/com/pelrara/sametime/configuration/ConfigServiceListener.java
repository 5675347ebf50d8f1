// Stand-in for the community server toolkit: the listener of the configuration service.
package com.pelrara.sametime.configuration;

public interface ConfigServiceListener {
    void onServiceAvailable(ConfigServiceEvent event);

    void onServiceUnavailable(ConfigServiceEvent event);

    void onConfigChanged(ConfigChangeEvent event);
}
