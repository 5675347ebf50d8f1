package com.ibm.rtc.client.meeting.annotations;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

/**
 * Callback interface for handling annotation events.
 * This is implemented by a client of the Annotations class.
 * @see Annotations
 */
public interface AnnotationsListener {
	/**
	 * Handle an annotation that changed or was created
	 * @param sid The session ID
	 * @param info The changed or new annotation
	 */
	public abstract void annotationChanged(String sid, AnnotationInfo info);

	/**
	 * Handle an annotation that was removed
	 * @param sid The session ID
	 * @param info The deleted annotation
	 */
	public abstract void annotationRemoved(String sid, AnnotationInfo info);
	
	/**
	 * Handle all annotations that were removed
	 * @param sid The session ID 
	 */
	public abstract void allAnnotationsRemoved(String sid);

	/**
	 * Handle error returned by RTC service
	 * @param session Real-Time Session
	 * @param response HTTP response returned from the server
	 * @param ex The exception
	 */
	public abstract void handleError(RealTimeSession session, HttpResponseWrapper response, Exception ex);


}
