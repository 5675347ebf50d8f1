package com.ibm.rtc.meetings.summaries;

import com.ibm.collaboration.realtime.ui.RtcUIPlugin;

/**
 * The meeting report plug-in (bundle com.ibm.rtc.meetings.summaries).
 */
public class Activator extends RtcUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rtc.meetings.summaries";

	private static Activator plugin;

	public Activator() {
		// Kept for getDefault(), which returns null until the platform has created the plug-in.
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}

	/** A preference of this plug-in as a boolean: false when it is not set. */
	public boolean getPrefAsBoolean(String name) {
		return getPreferenceStore().getBoolean(name);
	}
}
