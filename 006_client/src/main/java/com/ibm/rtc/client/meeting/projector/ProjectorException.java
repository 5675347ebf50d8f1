/*
 * Thin exception type that carries the failing HTTP response from a projector call to its
 * inherited base.
 */
package com.ibm.rtc.client.meeting.projector;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

public class ProjectorException extends BaseException {
	private static final long serialVersionUID = -8309510160184195749L;

	public ProjectorException(HttpResponseWrapper response) {
		super(response);
	}
}
