package com.ibm.rtc.meetings.util;

import java.io.File;

public class PreferencesUtil {

	/**
	 * The meeting client's own folder: "meetings.home" if set, else .meetings in the user's home.
	 */
	public static File getMeetingsHomeDirectory() {
		File home = new File(System.getProperty("meetings.home", System.getProperty("user.home") + File.separator + ".meetings"));
		// Created, with any missing parents, on every call; an existing folder is left as it is.
		home.mkdirs();
		return home;
	}

	private PreferencesUtil() {
	}
}
