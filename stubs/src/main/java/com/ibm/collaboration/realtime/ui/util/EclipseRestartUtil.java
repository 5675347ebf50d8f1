/*
 * Stand-in for the client platform's restart helper: without a workbench to restart, the
 * request is logged only.
 */
package com.ibm.collaboration.realtime.ui.util;

import java.util.logging.Logger;

public class EclipseRestartUtil {

	public static void restartClient() {
		Logger.getLogger(EclipseRestartUtil.class.getName()).info("Restart requested");
	}
}
