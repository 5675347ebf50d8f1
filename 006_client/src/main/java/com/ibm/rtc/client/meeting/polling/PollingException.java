package com.ibm.rtc.client.meeting.polling;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * Thrown when the server answers a polling request with a status other than 200. It carries that
 * response.
 */
public class PollingException extends BaseException {
	private static final long serialVersionUID = 2871915106583096573L;

	/**
	 * @param response The HttpResponseWrapper that should be used to determine additional information about the cause of this exception.
	 */
	public PollingException(HttpResponseWrapper response) {
		// Details of the failure are taken from the response that is passed in.
		super(response);
	}

}
