/*
 * Localized texts for the shelf UI; NLS fills each public static field from the bundle entry of
 * the same name when the class loads.
 */
package com.ibm.rtc.meetings.shelf.strings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.shelf.strings.messages"; //$NON-NLS-1$

	public static String room_list_view_recording;
	public static String recordings_dialog_title;
	public static String recordings_dialog_empty;
	public static String recordings_dialog_error;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
