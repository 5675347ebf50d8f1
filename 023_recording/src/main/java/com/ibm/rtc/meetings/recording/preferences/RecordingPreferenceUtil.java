/*
 * Caches recording preferences in static fields and writes some changes back to the shared
 * preference store. setPreferences must run first: it keeps the store, copies the flags, sizes and
 * folder path, expands a leading ${...} variable in the path, and syncs the location-dialog flag.
 * The getters read only the cache. setRecLocalFileLocation and setRecShowLocDialog also write to
 * the store when the value differs, while the other setters change only the cache. showRestartUI
 * asks the user whether to restart the client.
 */
package com.ibm.rtc.meetings.recording.preferences;

import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.ui.strings.Messages;
import com.ibm.collaboration.realtime.ui.util.EclipseRestartUtil;
import com.ibm.collaboration.realtime.util.EnvVariableResolver;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;

public class RecordingPreferenceUtil {

	// Keep track of whether we are showing Restart UI or not
	static private boolean showingRestartUI = false;

	private static boolean recVideo = false;
	private static boolean recAdjustPref = false;
	private static boolean recUPload = false;
	private static boolean urlNoticePref = false;
	private static int recWidth = 0;
	private static int recHeight = 0;

	/**
	 * Set to an empty string by setPreferences when the store returns null, so
	 * getRecLocalFileLocation falls back to the default folder.
	 */
	private static String recLocalFileLocation = null;
	private static boolean recShowLocDialog = false;
	private final static String REC_DEFAULT_SUBDIR = "SametimeRooms";

	/**
	 * Null until setPreferences runs, and both setters that write to the store dereference it.
	 */
	private static IPreferenceStore preferenceStore = null;
	private static Logger logger = Logger.getLogger(RecordingPreferenceUtil.class.getName());

	public static void setPreferences(final IPreferenceStore store) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(RecordingPreferenceUtil.class.getName(), "setPreferences");

		preferenceStore = store;

		if (store.getBoolean(RecordingPreferenceConstants.PREF_REC_VIDEO)) {
			recVideo = true;
		} else {
			recVideo = false;
		}

		if (store.getBoolean(RecordingPreferenceConstants.PREF_REC_ADJUST_PREFS)) {
			recAdjustPref = true;
		} else {
			recAdjustPref = false;
		}

		if (store.getBoolean(RecordingPreferenceConstants.PREF_REC_UPLOAD)) {
			recUPload = true;
		} else {
			recUPload = false;
		}
		
		if (store.getBoolean(RecordingPreferenceConstants.PREF_REC_URL_NOTICE)) {
			urlNoticePref = true;
		} else {
			urlNoticePref = false;
		}

		// getInt gives 0 when no value or default exists for the key.
		recWidth = store.getInt(RecordingPreferenceConstants.PREFS_REC_WIDTH);
		recHeight = store.getInt(RecordingPreferenceConstants.PREFS_REC_HEIGHT);

		recLocalFileLocation = store
				.getString(RecordingPreferenceConstants.PREF_REC_LOCAL_FILE_LOC);

		if (recLocalFileLocation == null)
			recLocalFileLocation = "";

		// Expansion applies only when the trimmed path starts with ${ and contains the platform
		// separator somewhere.
		if ((recLocalFileLocation.trim().startsWith("${")) 
				&& (recLocalFileLocation.indexOf(File.separator) >= 0)) {

			if (logger.isLoggable(Level.FINE))
				logger.fine("Local File Location starts with an environment variable: " + recLocalFileLocation);
			
			// Example with a / separator: ${HOME}/rec splits into the start ${HOME} and the end
			// /rec.
			String envVariableStart = recLocalFileLocation.trim().substring(0, recLocalFileLocation.indexOf(File.separator));
			
			if (logger.isLoggable(Level.FINE))
				logger.fine("Start: " + envVariableStart);
			
			String envVariableEnd = recLocalFileLocation.trim().substring(envVariableStart.length());
			
			// The resolver receives the whole ${...} token, and its result is joined to the rest
			// of the path, so a value of /home/u gives /home/u/rec.
			String envVarValue = EnvVariableResolver.getSystemEnvVariable(envVariableStart);
			
			recLocalFileLocation = envVarValue + envVariableEnd;
			
			if (logger.isLoggable(Level.FINE))				
				logger.fine("Final result: " + recLocalFileLocation);

		}

		// Routed through the setter, which writes to the store only when the value differs; the
		// value was just read from the store, so no write happens here.
		setRecShowLocDialog(store
				.getBoolean(RecordingPreferenceConstants.PREF_REC_CHOOSE_LOC_DIALOG));

		if (logger.isLoggable(Level.FINER))
			logger.exiting(RecordingPreferenceUtil.class.getName(), "setPreferences");

	}

	/**
	 * Example: a user.home of /home/u gives /home/u/SametimeRooms.
	 */
	public static String getDefaultRecFileLocation() {
		return System.getProperty("user.home") + File.separator
				+ REC_DEFAULT_SUBDIR;
	}

	public static String getRecLocalFileLocation() {

		if ((recLocalFileLocation == null) || (recLocalFileLocation.length() == 0)) {
			return getDefaultRecFileLocation();
		} else {
			return recLocalFileLocation;
		}
	}

	public static void setRecLocalFileLocation(final String recLocalFileLocation) {
		RecordingPreferenceUtil.recLocalFileLocation = recLocalFileLocation;

		// The comparison ignores case, so a change in letter case alone updates the cache but not
		// the store; a null argument is cached, and getRecLocalFileLocation then returns the
		// default folder.
		final String preferenceLocalRecordingLocation = preferenceStore
				.getString(RecordingPreferenceConstants.PREF_REC_LOCAL_FILE_LOC);
		if ((recLocalFileLocation != null)
				&& (!recLocalFileLocation
						.equalsIgnoreCase(preferenceLocalRecordingLocation))) {
			preferenceStore.setValue(
					RecordingPreferenceConstants.PREF_REC_LOCAL_FILE_LOC,
					recLocalFileLocation);
		}
	}

	public static void showRestartUI() {

		// The flag stops a second question from being queued while one is pending; it is cleared
		// on the UI thread after the user answers.
		if (!showingRestartUI) {
			showingRestartUI = true;

			// asyncExec returns at once, and the dialog opens later on the UI thread.
			DisplayLoop.getDisplay().asyncExec(new Runnable() {
				public void run() {

					boolean doRestart = false;

					doRestart = MessageDialog.openQuestion(DisplayLoop
							.getDisplay().getActiveShell(), Messages.sametime,
							Messages.restart_prompt_content);

					showingRestartUI = false;

					if (doRestart) {
						// Runs only when the user answers yes.
						EclipseRestartUtil.restartClient();
					}
				}
			});
		}
	}

	public static boolean isRecShowLocDialog() {
		return recShowLocDialog;
	}

	public static void setRecShowLocDialog(boolean recShowLocDialog) {
		RecordingPreferenceUtil.recShowLocDialog = recShowLocDialog;

		if (RecordingPreferenceUtil.recShowLocDialog != preferenceStore
				.getBoolean(RecordingPreferenceConstants.PREF_REC_CHOOSE_LOC_DIALOG)) {
			preferenceStore.setValue(
					RecordingPreferenceConstants.PREF_REC_CHOOSE_LOC_DIALOG,
					recShowLocDialog);
		}
	}

	public static boolean isRecAdjustPref() {
		return recAdjustPref;
	}

	/**
	 * Changes only the cached value; nothing is written to the store.
	 */
	public static void setRecAdjustPref(boolean recAdjustPref) {
		RecordingPreferenceUtil.recAdjustPref = recAdjustPref;
	}

	public static boolean isRecUPload() {
		return recUPload;
	}

	public static boolean isRecVideo() {
		return recVideo;
	}

	public static void setRecVideo(boolean recVideo) {
		RecordingPreferenceUtil.recVideo = recVideo;
	}
	
	public static boolean isUrlNoticePref() {
		return urlNoticePref;
	}

	public static void setUrlNoticePref(boolean urlNoticePref) {
		RecordingPreferenceUtil.urlNoticePref = urlNoticePref;
	}

	public static int getRecWidthPref() {
		return recWidth;
	}

	/**
	 * The size setters also change only the cache, and they apply no bounds.
	 */
	public static void setRecWidthPref(int recWidth) {
		RecordingPreferenceUtil.recWidth = recWidth;
	}
	
	public static int getRecHeightPref() {
		return recHeight;
	}

	public static void setRecHeightPref(int recHeight) {
		RecordingPreferenceUtil.recHeight = recHeight;
	}

}
