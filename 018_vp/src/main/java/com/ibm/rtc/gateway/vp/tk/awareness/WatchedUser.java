/*
 * Holds one watched user's id, the status last cached from server updates, and the core session
 * ids that watch it; WatchList drops the user once no id remains.
 */
package com.ibm.rtc.gateway.vp.tk.awareness;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.ArrayList;
import java.util.List;

public class WatchedUser
{
    private STId _stUserID;
    private List<String> _coreSessionIDs;	// core session IDs registered to the same watch list
    private STUserStatus _userStatus;

    WatchedUser(STId userId)
    {
        _stUserID = userId;
        _coreSessionIDs = new ArrayList<String>();
    }

    public STId getSTId()
    {
        return _stUserID;
    }

    public List<String> getCoreSessionIDs()
    {
        return _coreSessionIDs;
    }

    void addCoreSessionID(String newSessionID)
    {
    	_coreSessionIDs.add(newSessionID);
    }

    /**
     * Removes only one matching id, so an id added twice needs two removals; returns true only
     * when the list is left empty.
     */
    boolean removeCoreSessionID(String oldSessionID) {
    	_coreSessionIDs.remove(oldSessionID);
    	return (_coreSessionIDs.isEmpty());
    }

    public STUserStatus getUserStatus()
    {
        return _userStatus;
    }

    public void setUserStatus(STUserStatus newStatus)
    {
        _userStatus = newStatus;
    }
}
