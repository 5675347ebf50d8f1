/*
 * Checked exception that carries the HTTP response AppShare rejected; its protected constructor
 * limits who can create it.
 */
package com.ibm.rtc.client.meeting.appshare;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

public class AppShareException extends BaseException {
	private static final long serialVersionUID = -8840215043269001422L;

	protected AppShareException(HttpResponseWrapper response) {
		super(response);
	}
}
