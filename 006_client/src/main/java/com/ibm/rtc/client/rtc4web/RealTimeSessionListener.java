package com.ibm.rtc.client.rtc4web;

import com.ibm.rtc.client.http.HttpResponseWrapper;

import java.util.ArrayList;

/**
 * Listens to RealTimeSession events.
 * 
 * 
 */
public interface RealTimeSessionListener {
	/** handles single events from the realtime server */
	public void handleEvent(RealTimeSessionEvent event);
	/** handles multiple events from the realtime server */
	public void handleEvents(ArrayList<RealTimeSessionEvent> events);
	/** handles errors for a given session */
	public void handleError(RealTimeSession session, HttpResponseWrapper response, Exception e);
}
