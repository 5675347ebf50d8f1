/*
 * Localized UI strings: the static block has NLS fill each public String field from the messages
 * bundle entry with the same name.
 */
package com.ibm.rtc.meetings.ui.strings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.ui.strings.messages"; //$NON-NLS-1$

	public static String unknown_error_dialog_title;
	public static String unknown_error_dialog_message_status;
	public static String share_confirm_title;
	public static String share_confirm_message;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
