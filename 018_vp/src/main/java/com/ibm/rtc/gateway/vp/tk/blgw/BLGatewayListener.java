package com.ibm.rtc.gateway.vp.tk.blgw;

/**
 * Listener interface to respond to watches, unwatches and remove logins( watch
 * several users)
 */
public interface BLGatewayListener {

	/**
	 * Called for each WATCH read from a buddy list channel.
	 */
	public void watchUser( BLGatewayEvent event );

	public void unwatchUser( BLGatewayEvent event );

	/**
	 * The event's getWatchedUsers holds all watches being dropped, or null if none were stored.
	 */
	public void removeLogin( BLGatewayEvent event );
}
