/*
 * Statistics record for an instant message. It can gather other IMInfo objects as child messages
 * in a list created on the first add.
 */
package com.ibm.rtc.gateway.stats;

import java.util.ArrayList;
import java.util.logging.Logger;

public class IMInfo extends StatisticInfoBasicObject {
	private static final Logger _logger = Logger.getLogger(IMInfo.class.getName());
	private ArrayList messages = null;

	public IMInfo(String name) {
		super(name);
	}

	/**
	 * @return the messages
	 */
	public ArrayList getMessages() {
		// Null until addMessage is first called.
		return this.messages;
	}
	
	public void addMessage(IMInfo message){
		if ( this.messages == null){
			this.messages = new ArrayList();
		}
		this.messages.add(message);
	}

	/**
	 * Only errorMessage is stored, in the inherited error collection; result does not affect it.
	 */
	public void addErrorMessage(String errorMessage, boolean result) {
		_errors.add(errorMessage);
		
	}
}
