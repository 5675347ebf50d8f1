/*
 * Signals a failed user info request, passing the HTTP response wrapper on to BaseException.
 */
package com.ibm.rtc.client.meeting.userinfo;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * Exception class for UserInfo services.
 */
public class UserInfoException extends BaseException{
	
	private static final long serialVersionUID = 4145823288189779470L;

	public UserInfoException(HttpResponseWrapper response){
		super(response);
	}

}
