// Stand-in for the community server toolkit: the user attributes server application: sets and removes users' attributes.
package com.pelrara.sametime.userattributesa;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

public interface UserAttributeSAService extends STCompApi {
    String COMP_NAME = "com.pelrara.sametime.userattributesa.UserAttributeSAComp";

    void setAttribute(STUser user, STAttribute attribute);

    void removeAttribute(STUser user, int key);

    void setAttributeOnServer(STUser user, STAttribute attribute, STId serverId);

    void removeAttributeOnServer(STUser user, int key, STId serverId);
}
