/*
 * The service contract for the awareness component: its registration name, its version and a
 * method that creates a watch list for a given user.
 */
package com.ibm.rtc.gateway.vp.tk.awareness;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUserInstance;

public abstract interface AwarenessService extends STCompApi
{
	public static final String COMP_NAME = "com.ibm.rtc.gateway.vp.tk.awareness.AwarenessComp";
	public static final String COMP_VERSION = "1.0.0";

	public abstract WatchList createWatchList(STUserInstance user);
}
