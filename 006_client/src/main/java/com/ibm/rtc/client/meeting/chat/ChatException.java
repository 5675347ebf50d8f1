/*
 * A checked exception that Chat throws when a put or remove request does not return status 200; it
 * carries that response.
 */
package com.ibm.rtc.client.meeting.chat;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

public class ChatException extends BaseException
{
	private static final long serialVersionUID = 8637835909886007762L;

	public ChatException (HttpResponseWrapper httpResponse)
	{
		super(httpResponse);
	}
	
}
