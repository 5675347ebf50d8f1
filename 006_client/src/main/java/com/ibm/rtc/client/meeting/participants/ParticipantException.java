/*
 * Exception carrying the HTTP response of a user-map write that did not return status 200.
 */
package com.ibm.rtc.client.meeting.participants;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

public class ParticipantException extends BaseException {
	private static final long serialVersionUID = 8637835909886007762L;

	public ParticipantException(HttpResponseWrapper response) {
		super(response);

	}
}
