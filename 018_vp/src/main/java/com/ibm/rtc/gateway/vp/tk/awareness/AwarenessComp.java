/*
 * A Sametime component registered with its session under a fixed name, whose only task is to
 * create WatchList objects bound to that session.
 */
package com.ibm.rtc.gateway.vp.tk.awareness;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AwarenessComp extends STComp
  implements AwarenessService
{
	private static String s_className = AwarenessComp.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(AwarenessComp.class));
	private STSession _stSession = null;

	public AwarenessComp(STSession stSession) throws DuplicateObjectException {
		// This literal is the same as AwarenessService.COMP_NAME.
		super("com.ibm.rtc.gateway.vp.tk.awareness.AwarenessComp", stSession);

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "AwarenessComp", "Creating AwarenessComp for ST sesssion: " + stSession);
		}
		this._stSession = stSession;
		// The component registers under its own name, so the session can find it by that name.
		stSession.registerComponent(getName(), this);
	}

	public WatchList createWatchList(STUserInstance user)
	{
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "createWatchList", "Creating watch list for " + user);
		}
		// Each call creates a new watch list; none are cached or shared between calls.
		return new WatchList(this._stSession, user);
	}
}
