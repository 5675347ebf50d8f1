/*
 * Holds the recording code's localized error texts as static String fields, which Eclipse NLS
 * fills once, when the class is first initialized, from the properties bundle named below.
 */
package com.ibm.rtc.meetings.recording.strings;

import org.eclipse.osgi.util.NLS;

public class Errors extends NLS {
	/**
	 * Each field below is set from the bundle key with the same name, so renaming a field also
	 * means renaming its key.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.recording.strings.errors";//$NON-NLS-1$

	private Errors() {
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Errors.class);
	}
	
	public static String err_closing;
	public static String err_writing_audio;
	public static String err_writing_control;
	public static String err_writing_chapter;
	public static String err_creating_event_index;
	public static String err_writing_image;
	public static String err_loading_streamingengine;
	public static String err_launching;
	public static String err_creatimg_media;
	public static String err_file_not_found;
	public static String err_io_exception;
	public static String err_quicktime_not_installed;
	public static String err_eof;
	public static String err_saveLocationDialogErr_Header;
	public static String err_savePathNotValid;
	public static String err_dirNotExist;
	public static String err_dirNoPermission;

}
