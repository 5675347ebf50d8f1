/*
 * Reports the platform from the lowercased os.name property, read once; an unset property matches
 * neither check.
 */
package com.ibm.rtc.meetings.core.util;

import java.util.Locale;

public class OS {

	private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

	public static boolean isOSX() {
		return NAME.startsWith("mac");
	}

	public static boolean isWindows() {
		return NAME.startsWith("windows");
	}

	private OS() {
	}
}
