package com.ibm.rtc.gateway.vp.tk.im;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * The interface for IM service.
 *
 */
public interface IMService extends STCompApi {

	/**
	 * Version string for this component API.
	 */
	String COMP_VERSION = "2.0.0";

	/**
	 * IMComp registers under this name; look up the service through the session by it.
	 */
	String COMP_NAME = "com.ibm.rtc.gateway.vp.tk.im.IMComp";

	/**
	 * Create an IMSession
	 * 
	 * @param sender
	 *            the external user instance
	 * @param receiver
	 *            the ST user
	 * @param encLevel
	 *            The encryption level
	 * @param imType the IM type
	 * @return the IMSession instance
	 */
	IMSession createIMSession(STUserInstance sender, STId receiver,
			EncLevel encLevel, int imType);

	/**
	 * Add listener of IMComp
	 * @param listener
	 *            the IMServiceListener to add
	 */
	void addIMServiceListener(IMServiceListener listener);

	/**
	 * remove listner of IMComp
	 * @param listener
	 *           the IMServiceListener to remove
	 */
	void removeIMServiceListener(IMServiceListener listener);

}
