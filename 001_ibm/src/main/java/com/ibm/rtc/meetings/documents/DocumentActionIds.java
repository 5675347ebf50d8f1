package com.ibm.rtc.meetings.documents;

/**
 * Holds action ids for slide navigation, used elsewhere to look up these actions.
 */
public class DocumentActionIds {
	/**
	 * Action id for going to the first slide
	 */
	public static final String ACTION_GET_FIRST_PAGE = "com.ibm.rtc.meetings.slides.actions.firstSlide"; //$NON-NLS-1$

	/**
	 * Action id for going to the last slide
	 */
	public static final String ACTION_GET_LAST_PAGE = "com.ibm.rtc.meetings.slides.actions.lastSlide"; //$NON-NLS-1$

	
}
