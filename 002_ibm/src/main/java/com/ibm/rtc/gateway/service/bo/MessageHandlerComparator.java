package com.ibm.rtc.gateway.service.bo;

import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;

import java.util.Comparator;

/**
 * Comparator for sorting messagehandlers in ordered by descending priority (e.g 0 is before 1)
 *
 */
class MessageHandlerComparator implements Comparator {

	/**
	 * compare by message handler priority.
	 */
	public int compare(Object o1, Object o2) {
		
		MessageHandler mh1 = (MessageHandler)o1;
		MessageHandler mh2 = (MessageHandler)o2;
		
		// Lower priority numbers sort first, e.g. 0 before 1. Subtraction can overflow for
		// priorities far apart near the int limits, giving the wrong sign.
		return mh1.getPriority() - mh2.getPriority();
	}

}
