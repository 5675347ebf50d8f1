/*
 * Holds the preference-store keys and numeric limits for recording settings;
 * RecordingPreferenceInitializer reads and seeds these keys, and RecordingPreferenceUtil copies
 * their values into static fields.
 */
package com.ibm.rtc.meetings.recording.preferences;

public class RecordingPreferenceConstants {
	
	// Preference Names
	public static final String PREF_REC_LOCAL_FILE_LOC = "localRecordingLocation"; //$NON-NLS-1$
	public static final String PREF_REC_CHOOSE_LOC_DIALOG = "chooseRecLocationDialog"; //$NON-NLS-1$
	public static final String PREF_REC_ADJUST_PREFS = "adjustRecordingPreferences"; //$NON-NLS-1$
	public static final String PREF_REC_UPLOAD = "uploadRecordingMeetingLibrary"; //$NON-NLS-1$
	public static final String PREF_REC_VIDEO = "recordVideo"; //$NON-NLS-1$
	public static final String PREF_REC_URL_NOTICE = "libUrlsNotRecorded"; //$NON-NLS-1$
	
	// Rec Size
	public static final String PREFS_REC_WIDTH = "recordingWidth"; //$NON-NLS-1$
	public static final String PREFS_REC_HEIGHT = "recordingHeight"; //$NON-NLS-1$
	
	public static final int AVAILABLE_SPACE_THRESHOLD = 200;
	public static final int MINIMUM_RECORDING_DIMENSION = 144;
	public static final int MAXIMUM_RECORDING_DIMENSION = 2000;
	/**
	 * The initializer uses these as the default width and height when the primary monitor size
	 * reads as zero, giving 1024 by 768.
	 */
	public static final int FALLBACK_REC_WIDTH = 1024;
	public static final int FALLBACK_REC_HEIGHT = 768;	

}
