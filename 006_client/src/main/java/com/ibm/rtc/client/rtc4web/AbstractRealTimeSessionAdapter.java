package com.ibm.rtc.client.rtc4web;

import com.ibm.rtc.client.http.HttpResponseWrapper;

import java.util.ArrayList;

/**
 * Makes every listener callback a no-op, so a subclass overrides only the events it needs.
 */
public abstract class AbstractRealTimeSessionAdapter implements RealTimeSessionListener {

	/**
	 * When an update request fails, the handleError method will be invoked with the specific error that occurred.
	 * 
	 */
	public void handleError(RealTimeSession rtSession, HttpResponseWrapper response, Exception e) {

	}

	/**
	 * When handling JSON data where at least one of the elements is an array, each element of the array 
	 * is treated as a separate event and targeted to the handleEvent method.
	 */
	public void handleEvent(RealTimeSessionEvent event) {

	}

	/**
	 * When handling JSON data where at least one of the elements is an array, each element of the array 
	 * is treated as a separate event. The events are batched up and sent to the handleEvents method. 
	 * <br/><br/>
	 * (Note) Optional but the application may choose to implement both handleEvent and handleEvents. 
	 * This method allows the client to provide additional logic (such as reacting to patterns of similar events...).
	 */
	public void handleEvents(ArrayList<RealTimeSessionEvent> events) { 

	}
}
