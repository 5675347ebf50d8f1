// Stand-in for the community server toolkit: the listener of the general awareness service.
package com.pelrara.sametime.generalawareness;

public interface GeneralAwarenessListener {
    void serviceAvailable(GeneralAwarenessServiceEvent event);

    void serviceUnavailable(GeneralAwarenessServiceEvent event);

    void attrChanged(AttributeEvent event);

    void attrRemoved(AttributeEvent event);

    void changeAttrFailed(AttributeEvent event);

    void removeAttrFailed(AttributeEvent event);
}
