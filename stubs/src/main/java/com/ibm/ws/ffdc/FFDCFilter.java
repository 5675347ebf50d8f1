/*
 * Stand-in for the application server's first-failure data capture: writes the failure and its data to the log.
 */
package com.ibm.ws.ffdc;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FFDCFilter {

	private static final Logger logger = Logger.getLogger(FFDCFilter.class.getName());

	public static void processException(Throwable th, String sourceId, String probeId, Object[] data) {
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, sourceId + " " + probeId + " " + (data == null ? "" : Arrays.deepToString(data)), th);
		}
	}
}
