/*
 * Public API of the buddy-list gateway component, used to push watched-user status back and to
 * register listeners for watch, unwatch and remove-login events.
 */
package com.ibm.rtc.gateway.vp.tk.blgw;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;

/**
 * This Component provides the means to keep track of status changes
 */
public interface BLGatewayService extends STCompApi {
	public static final String COMP_VERSION = "1.0.0";
	/**
	 * The same string the component and its impl pass to their superclass constructors as the
	 * component name.
	 */
	public static final String COMP_NAME = "com.ibm.rtc.gateway.vp.tk.blgw.BLGatewayComp";

	public void updateStatus(STUserInstance watcher, STId watchedUser, String watchedUserCommName,
			STUserStatus status, STAttribute[] attributes);

	public void addBLGatewayListener(BLGatewayListener listener);

	public void removeBLGatewayListener(BLGatewayListener listener);

}
