package com.ibm.rtc.gateway.vp.util;

import com.ibm.rtc.gateway.vp.login.VPServerLogin;
import com.pelrara.sametime.core.types.STId;

/**
 * The interface plays a call-back role in server locate process
 */
public interface LocateServerListner {

	/**
	 * A call back method which will be called when explicitly login has done.
	 * 
	 * @param server
	 *            the login VP server object
	 * @param userId
	 *            the STId which is used to find the server
	 * @param context
	 *            used to provide more information
	 */
	public void serverLocated(VPServerLogin server, STId userId, Object[] context);
	
	/**
	 * Call back method which will be called if VP server can't be found.
	 * 
	 * @param userId
	 *            the STId which is used to find the server
	 * @param context
	 *            used to provide more information
	 */
	public void locatedServerFailed(STId userId, Object[] context);

}
