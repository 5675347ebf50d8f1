/*
 * Supplies the recording code's log message texts, which Eclipse NLS loads into the static fields
 * below when the class initializes.
 */
package com.ibm.rtc.meetings.recording.strings;

import org.eclipse.osgi.util.NLS;

public class LogMessages extends NLS {


	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.recording.strings.logmessages"; //$NON-NLS-1$

	private LogMessages() {
		// Do not instantiate
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}

	/**
	 * Filled by NLS from the bundle key of the same name; the private constructor keeps the class
	 * static-only.
	 */
	public static String Method_Entry;
	public static String Method_Exit;
	public static String empty_Preferences;
	public static String non_Empty_Preferences;
	public static String start_Recording;
	public static String stop_Recording;
	public static String fragment_String;
	public static String header_Size;
	public static String proc_Buffer;
	public static String duration;
	public static String audio_Into_Stream;
	public static String not_Null;
	public static String put_Data;
	public static String stopped;

}
