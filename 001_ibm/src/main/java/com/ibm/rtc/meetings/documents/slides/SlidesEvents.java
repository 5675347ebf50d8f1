/*
 * Names of slide notification events and property keys. PAGE_IMAGE_AVAILABLE_EVENT has the same
 * value as the literal that PageImageLoader passes to the notification center.
 */
package com.ibm.rtc.meetings.documents.slides;

/**
 * Event and property names used for slide content notifications.
 */
public interface SlidesEvents {
	public static final String PAGE_IMAGE_AVAILABLE_EVENT = "PageImageAvailable";
	public static final String REQUEST_NEXT_PAGE_EVENT = "RequestNextPage";
	public static final String REQUEST_PREVIOUS_PAGE_EVENT = "RequestPreviousPage";
	public static final String REQUEST_PRESENT_PAGE_EVENT = "RequestPageEvent";
	
	
	public static final String CONTENT_ID_PROPERTY = "ContentId";
	public static final String PAGE_NUMBER_PROPERTY = "PageNumber";
}
