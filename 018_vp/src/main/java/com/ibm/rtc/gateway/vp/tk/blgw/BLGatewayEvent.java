package com.ibm.rtc.gateway.vp.tk.blgw;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Hashtable;
import java.util.Map;

/**
 * The class for the different events in the gateway, define constants to
 * differ the types of events.
 *
 */
public class BLGatewayEvent extends STEvent {

	private static final long serialVersionUID = -2859413843399973979L;

	/**
	 * The high bit is set so these ids, as negative ints, do not clash with the small positive
	 * event ids.
	 */
	public static final int WATCH = (int) 0x80000001L;

	public static final int UNWATCH = (int) 0x80000002L;

	public static final int STATUS_UPDATE = (int) 0x80000003L;

	public static final int REMOVE_LOGIN = (int) 0x80000004L;

	private STUserInstance _watcher;
	private STId _watchedUser;
	private String _watchedUserCommName;
	private STUserStatus _watchedUserStatus;
	private STAttribute[] _attributes;
	private Channel _channel;

	private Map<String, BLGatewayEvent> _watchedUsers;

	public BLGatewayEvent( Object source, int id, STUserInstance watcher, STId watchedUser ) {
		super(source, id);
		// Every event starts with an empty map, so getWatchedUsers is not null unless
		// setWatchedUsers sets it to null.
		_watchedUsers = new Hashtable<String, BLGatewayEvent>();
		_watcher = watcher;
		_watchedUser = watchedUser;
	}

	public BLGatewayEvent( Object source, int id, STUserInstance watcher, STId watchedUser,
			String watchedUserCommName, STUserStatus watchedUserStatus,
			STAttribute[] attributes) {
		super(source, id);
		_watchedUsers = new Hashtable<String, BLGatewayEvent>();
		_watcher = watcher;
		_watchedUser = watchedUser;
		_watchedUserCommName = watchedUserCommName;
		_watchedUserStatus = watchedUserStatus;
		_attributes = attributes;
	}

	public STUserInstance getWatcher() {
		return _watcher;
	}

	public STId getWatchedUser() {
		return _watchedUser;
	}

	public String getWatchedUserCommName() {
		return _watchedUserCommName;
	}

	public STUserStatus getWatchedUserStatus() {
		return _watchedUserStatus;
	}

	public STAttribute[] getAttributes() {
		return _attributes;
	}

	/**
	 * Return the channel where the watching was initiated
	 */
	public Channel getChannel() {
		// Set only on WATCH events read from a channel; null on every other event.
		return _channel;
	}

	void setChannel( Channel channel ) {
		_channel = channel;
	}

	/**
	 * Return the watched users by this watcher. Returns a map with watched
	 * user's ID as a key, and the original watch event that triggered the
	 * watch as value
	 */
	public Map<String, BLGatewayEvent> getWatchedUsers() {
		// On REMOVE_LOGIN this is the watcher's whole table taken from BLGatewayImpl, or null if
		// that watcher had no stored watches.
		return _watchedUsers;
	}

	void setWatchedUsers( Map<String, BLGatewayEvent> watchedUsers ) {
		_watchedUsers = watchedUsers;
	}
}
