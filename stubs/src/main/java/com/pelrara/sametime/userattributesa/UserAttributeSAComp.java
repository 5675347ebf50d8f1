// Stand-in for the community server toolkit: the user attributes component; changes go to the in-process community through the session's login.
package com.pelrara.sametime.userattributesa;

import com.pelrara.sametime.community.InProcessCommunity;
import com.pelrara.sametime.community.ServiceComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import java.util.logging.Logger;

public class UserAttributeSAComp extends ServiceComp implements UserAttributeSAService {
    private static final Logger s_logger = Logger.getLogger(UserAttributeSAComp.class.getName());

    public UserAttributeSAComp(STSession session) throws DuplicateObjectException {
        super(COMP_NAME, session);
    }

    public void setAttribute(STUser user, STAttribute attribute) {
        change(user, attribute.getKey(), attribute.getString(), null);
    }

    public void removeAttribute(STUser user, int key) {
        change(user, key, null, null);
    }

    public void setAttributeOnServer(STUser user, STAttribute attribute, STId serverId) {
        change(user, attribute.getKey(), attribute.getString(), serverId);
    }

    public void removeAttributeOnServer(STUser user, int key, STId serverId) {
        change(user, key, null, serverId);
    }

    private void change(STUser user, int key, String value, STId serverId) {
        if (!InProcessCommunity.get().changeUserAttribute(getBase(), user.getId(), key, value, serverId)) {
            s_logger.warning("attribute " + key + " of " + user.getId() + " not changed: not logged in, unknown user "
                    + "or server down");
        }
    }

    protected void available(boolean up) {
    }
}
