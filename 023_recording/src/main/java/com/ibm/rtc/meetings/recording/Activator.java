package com.ibm.rtc.meetings.recording;

import com.ibm.collaboration.realtime.ui.RtcUIPlugin;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceInitializer;

import org.osgi.framework.BundleContext;

/**
 * The local recording plug-in (bundle com.ibm.rtc.meetings.recording).
 */
public class Activator extends RtcUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rtc.meetings.recording"; //$NON-NLS-1$

	private static Activator plugin;

	public Activator() {
		// The last constructed instance becomes the shared default. getDefault is null before
		// construction and after stop.
		plugin = this;
	}

	/**
	 * Without a framework no preference service runs the plug-in's initializer, so the start does.
	 */
	public void start(BundleContext context) throws Exception {
		// A null context means the plug-in runs outside the OSGi framework, as in the tests.
		boolean framework = context != null;
		super.start(context);
		if (!framework) {
			new RecordingPreferenceInitializer().initializeDefaultPreferences();
		}
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault already returns null while the plug-in stops.
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/** A preference of this plug-in as a boolean: false when it is not set. */
	public boolean getPrefAsBoolean(String name) {
		// Reads the plug-in's preference store. Outside a framework the defaults exist only
		// because start ran the initializer.
		return getPreferenceStore().getBoolean(name);
	}
}
