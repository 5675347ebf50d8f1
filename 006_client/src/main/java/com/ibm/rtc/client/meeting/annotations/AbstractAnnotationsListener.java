/*
 * Gives the annotation callbacks empty bodies, so a subclass overrides only the events it needs
 * and all others do nothing.
 */
package com.ibm.rtc.client.meeting.annotations;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

public abstract class AbstractAnnotationsListener implements AnnotationsListener  {
	@Override
	public void annotationChanged(String userId, AnnotationInfo info) {}
	
	@Override
	public void annotationRemoved(String userId, AnnotationInfo info) {}
	
	@Override
	public void allAnnotationsRemoved(String docId) {}
	
	/**
	 * Errors reported here are ignored unless a subclass overrides this method.
	 */
	@Override
	public void handleError(RealTimeSession rt, HttpResponseWrapper hr, Exception ex) {}
}
