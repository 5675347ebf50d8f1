// Stand-in for the community server toolkit: the general awareness component; attributes go to the in-process community through the session's login.
package com.pelrara.sametime.generalawareness;

import com.pelrara.sametime.community.InProcessCommunity;
import com.pelrara.sametime.community.ServiceComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STUserInstance;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeneralAwarenessComp extends ServiceComp implements GeneralAwarenessService {
    private final List<GeneralAwarenessListener> _listeners = new CopyOnWriteArrayList<GeneralAwarenessListener>();

    public GeneralAwarenessComp(STSession session) throws DuplicateObjectException {
        super(COMP_NAME, session);
    }

    public void addGeneralAwarenessListener(final GeneralAwarenessListener listener) {
        _listeners.add(listener);
        ifAvailable(() -> listener.serviceAvailable(new GeneralAwarenessServiceEvent(this, 1)));
    }

    public void removeGeneralAwarenessListener(GeneralAwarenessListener listener) {
        _listeners.remove(listener);
    }

    /**
     * The user argument is ignored in this stub: the attribute is always set through getBase(),
     * unlike the service, which sets it on the given login and uses its own login only for null.
     */
    public void changeAttr(STUserInstance user, final STAttribute attribute) {
        final boolean done = InProcessCommunity.get().changeAppAttribute(getBase(), attribute);
        getSession().invokeLater(() -> {
            AttributeEvent e = new AttributeEvent(this, done ? 1 : 3, attribute, done ? 0 : STError.ST_NOT_LOGGED_IN);
            for (GeneralAwarenessListener l : _listeners) {
                if (done) {
                    l.attrChanged(e);
                } else {
                    l.changeAttrFailed(e);
                }
            }
        });
    }

    protected void available(boolean up) {
        GeneralAwarenessServiceEvent e = new GeneralAwarenessServiceEvent(this, up ? 1 : 2);
        for (GeneralAwarenessListener l : _listeners) {
            if (up) {
                l.serviceAvailable(e);
            } else {
                l.serviceUnavailable(e);
            }
        }
    }
}
