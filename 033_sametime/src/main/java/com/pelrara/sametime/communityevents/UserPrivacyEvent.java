/*
 * Immutable record of a change to a user's privacy list, handed to UserPrivacyListener. It carries
 * the user, the privacy list after the change and the reporting server. The list is stored as
 * given, with no copy made.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A user's privacy list changed.
 */
public class UserPrivacyEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final STUser _user;
    /**
     * The list as delivered with the event; readers share this one object.
     */
    private final STPrivacyList _privacyList;
    private final STUserInstance _remoteServer;

    public UserPrivacyEvent(Object source, int type, STUser user, STPrivacyList privacyList, STUserInstance remoteServer) {
        super(source, type);
        _user = user;
        _privacyList = privacyList;
        _remoteServer = remoteServer;
    }

    public STUser getUser() {
        return _user;
    }

    public STPrivacyList getPrivacyList() {
        return _privacyList;
    }

    public STUserInstance getRemoteServer() {
        return _remoteServer;
    }
}
