package com.ibm.rtc.meetings.summaries;

/**
 * 
 * Class that defines the various strings that the server returns as part of
 * the summary data.
 *
 */
public class MeetingSummaryOperations {

	/* 
	 *  USER_JOIN        - user has joined the meeting
	 *  USER_LEAVE       - user has left the meeting
	 *  MESSAGE_ADDED    - a message was added as part of the chat
	 *  MESSAGE_TAGGED   - a message was tagged as a special message; Special
	 *              	   messages in this case being - Action Item, Meeting Min,
	 *              	   Question and Answer
	 *  DOCUMENT_ADDED   - content was presented in the meeting
	 *  DOCUMENT_PAGE_CHANGED- document viewed has changed page
	 */
	public static final String USER_JOIN = "userJoin";
	public static final String USER_LEAVE = "userLeave";
	public static final String USER_INFO = "userInfo";
	/**
	 * Constant names differ from the values the server sends; DOCUMENT_ADDED is "documentChange".
	 * Compare incoming data against the value, not the name.
	 */
	public static final String DOCUMENT_ADDED = "documentChange";
	public static final String DOCUMENT_PAGE_CHANGED = "slidesViewChange";
	public static final String MESSAGE_ADDED = "chatAdded";
	public static final String MESSAGE_TAGGED = "messageTags";
	public static final String PROJECTOR_CHANGE = "projectorChange";

	
}
