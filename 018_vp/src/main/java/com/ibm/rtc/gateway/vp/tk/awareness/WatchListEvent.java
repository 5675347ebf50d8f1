/*
 * Carries a watch-list notification: the type code passed to STEvent, the watcher it belongs to,
 * and a watched user that WatchList sets after construction, before handing the event to each
 * listener.
 */
package com.ibm.rtc.gateway.vp.tk.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;

public class WatchListEvent extends STEvent
{
	private static final long serialVersionUID = -2302701468196281582L;
	
	/**
	 * The type codes are Integer.MIN_VALUE + 1 and Integer.MIN_VALUE + 2.
	 */
	static final int USERS_STATUS_CHANGED = -0x7FFFFFFF;
    static final int WATCH_LIST_DESTROYED = -0x7FFFFFFE;

    private WatchedUser _watcheUser;
    private STUserInstance _watcher;

	public WatchListEvent(Object source, int type, STUserInstance watcher)
	{
		super(source, type);
		_watcher = watcher;
	}

    public WatchedUser getWatchedUser()
    {
        return _watcheUser;
    }

    public void setWatchedUser(WatchedUser watchedUser)
    {
        _watcheUser = watchedUser;
    }

    public STUserInstance getWatcher()
    {
        return _watcher;
    }
}
