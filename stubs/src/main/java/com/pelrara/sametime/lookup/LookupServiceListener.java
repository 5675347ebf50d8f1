// Stand-in for the community server toolkit: the listener of the lookup service.
package com.pelrara.sametime.lookup;

public interface LookupServiceListener {
    void serviceAvailable(LookupEvent event);
}
