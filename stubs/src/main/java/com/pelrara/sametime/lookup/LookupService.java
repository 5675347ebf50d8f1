// Stand-in for the community server toolkit: the lookup service: resolves names to users.
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STCompApi;

public interface LookupService extends STCompApi {
    String COMP_NAME = "com.pelrara.sametime.lookup.LookupComp";

    void addLookupServiceListener(LookupServiceListener listener);

    void removeLookupServiceListener(LookupServiceListener listener);

    /**
     * @param onlyUnique a name that matches several users is a conflict
     * @param exhaustive look in every directory
     * @param users resolve users
     * @param groups resolve groups (the in-process community has none)
     */
    Resolver createResolver(boolean onlyUnique, boolean exhaustive, boolean users, boolean groups);
}
