/*
 * Holds the summaries UI strings as public static fields. Eclipse NLS fills them from the messages
 * bundle when the class first loads, so each field name must match a key in that bundle. Other
 * classes read the fields directly, e.g. MeetingUsageObject reads currentSessionTxt.
 */
package com.ibm.rtc.meetings.summaries.strings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * NLS looks up messages.properties in this package, plus locale-specific variants.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.summaries.strings.messages"; //$NON-NLS-1$

	public static String userJoinMessage;
	public static String userLeaveMessage;
	public static String actionItem;
	public static String meetingMinutes;
	public static String question;
	public static String answer;
	public static String chat;
	public static String starred;
	public static String contentPresented;
	
	public static String createSummaryDlgTitle;
	public static String createSummaryDlgText;
	
	public static String sessionsInRoomHelperText;
	public static String transcriptOfSessions;
	
	public static String saveAsBtnText;
	public static String sendEmailBtnText;
	
	public static String currentSessionTxt;
	
	public static String createReportTitleTxt;
	public static String meetingReportFileName;
	public static String meetingReportEmailSubTxt;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class is never instantiated; every field is read statically.
	 */
	private Messages() {
	}
}
