// Stand-in for the community server toolkit: the general awareness service: attributes of the server application's own login.
package com.pelrara.sametime.generalawareness;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STUserInstance;

public interface GeneralAwarenessService extends STCompApi {
    String COMP_NAME = "com.pelrara.sametime.generalawareness.GeneralAwarenessComp";

    void addGeneralAwarenessListener(GeneralAwarenessListener listener);

    void removeGeneralAwarenessListener(GeneralAwarenessListener listener);

    /** Sets an attribute of the given login (null: this server application's own). */
    void changeAttr(STUserInstance user, STAttribute attribute);
}
