/*
 * Exception carrying the HTTP response of a policy fetch or update whose status was not 200.
 */
package com.ibm.rtc.client.meeting.policy;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

public class PolicyException extends BaseException{
	private static final long serialVersionUID = 4910867517909780848L;

	public PolicyException(HttpResponseWrapper response) {
		super(response);

	}
}
