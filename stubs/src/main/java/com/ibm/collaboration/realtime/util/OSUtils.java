/*
 * Stand-in for the client platform's operating system helpers.
 */
package com.ibm.collaboration.realtime.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class OSUtils {

	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean isWin32() {
		return OS.startsWith("windows");
	}

	public static boolean isLocaleBidi() {
		String lang = Locale.getDefault().getLanguage();
		return "ar".equals(lang) || "he".equals(lang) || "iw".equals(lang);
	}

	/**
	 * The launcher's properties: the file named by the "rcp.launcher.props" system property if
	 * there is one; "jvm.location" defaults to the running Java.
	 */
	public static Properties getRcpLauncherProps() {
		Properties props = new Properties();
		String file = System.getProperty("rcp.launcher.props");
		if (file != null) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// defaults only
			}
		}
		if (props.getProperty("jvm.location") == null) {
			props.setProperty("jvm.location", System.getProperty("java.home") + File.separator + "bin");
		}
		return props;
	}
}
