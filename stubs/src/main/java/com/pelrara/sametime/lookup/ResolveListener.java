// Stand-in for the community server toolkit: the listener of a resolver.
package com.pelrara.sametime.lookup;

public interface ResolveListener {
    void resolved(ResolveEvent event);

    void resolveConflict(ResolveEvent event);

    void resolveFailed(ResolveEvent event);
}
