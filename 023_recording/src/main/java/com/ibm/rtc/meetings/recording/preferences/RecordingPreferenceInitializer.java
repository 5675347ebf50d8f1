/*
 * Seeds the default recording preferences when the Eclipse preference system asks for them. It
 * resolves the local recording folder from the stored value, or else from the utility, creates
 * that folder, and registers the boolean defaults. Width and height defaults come from the primary
 * monitor, read on the UI thread. Finally it passes the store to RecordingPreferenceUtil, which
 * caches the effective values, and it keeps the resolved folder for getInitialRecLocation.
 */
package com.ibm.rtc.meetings.recording.preferences;

import com.ibm.rtc.meetings.recording.Activator;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

public class RecordingPreferenceInitializer extends AbstractPreferenceInitializer {
	
	private static final Logger logger = Logger.getLogger(RecordingPreferenceInitializer.class.getName());
	
	public static final String REC_DEFAULT_DIR = "My Documents";
	public static final String REC_DEFAULT_SUBDIR = "SametimeRooms";
	public static final String REC_DEFAULT_RECFOLDER = "MeetingRecordings";
	public static final String DEFAULT_ROOM_NAME = "HomeSpace";
	/**
	 * Set only by initializeDefaultPreferences and null until that method runs.
	 */
	private static String defaultRecLocPref = null;
	/**
	 * Written inside the syncExec runnables; zero means the monitor size could not be read.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	
	@Override
	public void initializeDefaultPreferences(){
		
		IPreferenceStore store =
				Activator.getDefault().getPreferenceStore();
		
		defaultRecLocPref = store.getString(RecordingPreferenceConstants.PREF_REC_LOCAL_FILE_LOC);
		if (defaultRecLocPref == null || defaultRecLocPref.length() == 0) {
			// If the utility has no cached location, this is user.home plus SametimeRooms, for
			// example /home/u/SametimeRooms.
			defaultRecLocPref = RecordingPreferenceUtil.getRecLocalFileLocation();
		}
		
	    File defaultRecLocDir = new File(defaultRecLocPref);
	    if (!defaultRecLocDir.exists()) {
	    	defaultRecLocDir.mkdirs();
	    }
		
		store.setDefault(RecordingPreferenceConstants.PREF_REC_CHOOSE_LOC_DIALOG, true);
		store.setDefault(RecordingPreferenceConstants.PREF_REC_ADJUST_PREFS, true);
		store.setDefault(RecordingPreferenceConstants.PREF_REC_UPLOAD, false);
		store.setDefault(RecordingPreferenceConstants.PREF_REC_VIDEO, false);
		// An empty string means the key has neither a value nor a default yet, so the true default
		// is added only in that case.
		String urlNoticePref = store.getString(RecordingPreferenceConstants.PREF_REC_URL_NOTICE);
		if (urlNoticePref == null || urlNoticePref.length() == 0) {
			store.setDefault(RecordingPreferenceConstants.PREF_REC_URL_NOTICE, true);
		}
		
		// If the size preferences have no value yet, initialize them to the screen size dynamically
		String recWidthPref = store.getString(RecordingPreferenceConstants.PREFS_REC_WIDTH);
		if (recWidthPref == null || recWidthPref.length() == 0) {
			// syncExec blocks until the runnable has run on the UI thread, so screenWidth is set
			// before the next line reads it.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					screenWidth = Display.getCurrent()
							.getPrimaryMonitor().getBounds().width;
				}
			});
			
			// Example: a monitor 1920 pixels wide gives 1920, and a width still at 0 gives 1024.
			int recWidth = (screenWidth == 0 ? RecordingPreferenceConstants.FALLBACK_REC_WIDTH : screenWidth);
			store.setDefault(RecordingPreferenceConstants.PREFS_REC_WIDTH,recWidth);
			
			if (logger.isLoggable(Level.FINE))
				logger.fine("had to determine new rec width: " + recWidth);
		}
		
		String recHeightPref = store.getString(RecordingPreferenceConstants.PREFS_REC_HEIGHT);
		if (recHeightPref == null || recHeightPref.length() == 0) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					screenHeight = Display.getCurrent()
							.getPrimaryMonitor().getBounds().height;
				}
			});
			
			// Same rule as for width: a height of 1080 stays 1080, and 0 becomes 768.
			int recHeight = (screenHeight == 0 ? RecordingPreferenceConstants.FALLBACK_REC_HEIGHT : screenHeight);
			store.setDefault(RecordingPreferenceConstants.PREFS_REC_HEIGHT,recHeight);
			
			if (logger.isLoggable(Level.FINE))
				logger.fine("had to determine new rec height: " + recHeight);
		}
		
		if (logger.isLoggable(Level.FINE))
			logger.fine(
					"preference default (width, height): (" +
					store.getString(RecordingPreferenceConstants.PREFS_REC_WIDTH) + ", " +
					store.getString(RecordingPreferenceConstants.PREFS_REC_HEIGHT) + ")"
					);
		
		// This call must come after every setDefault so that the utility caches values that
		// include these defaults.
		RecordingPreferenceUtil.setPreferences(store);
	}
	
	public static String getInitialRecLocation() {
		return defaultRecLocPref;
	}
}
