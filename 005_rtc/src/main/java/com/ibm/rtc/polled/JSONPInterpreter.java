package com.ibm.rtc.polled;

/**
 * Class that sets up output for JSONP callback.
 * 
 */
public class JSONPInterpreter extends JSONInterpreter {

	/**
	 * The name of the callback function to be in the JSONP callback.
	 */
	private static final String CALLBACK = "handleJsonpUpdate";

	// Override just to show JSONP callback
	@Override
	public String toString(){
		// Wraps the JSON body as a call, for example handleJsonpUpdate({...}); and with no updates
		// handleJsonpUpdate();.
		return CALLBACK + "(" + super.toString() + ");" ;
	}
}
