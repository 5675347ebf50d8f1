/*
 * An exception that carries the Selector map handed to its constructor and returns that same
 * reference.
 */
package com.ibm.rtc.polled;

import java.util.Map;

public class InvalidSessionException extends Exception {
	private static final long serialVersionUID = -8635830684514711277L;
	
	private Map<String, Selector> selMap = null;
	
	public InvalidSessionException(String message, Map<String, Selector> map) {
		super(message);
		this.selMap = map;
	}
	
	public Map<String, Selector> getSelectorMap() {
		return this.selMap;
	}
}
