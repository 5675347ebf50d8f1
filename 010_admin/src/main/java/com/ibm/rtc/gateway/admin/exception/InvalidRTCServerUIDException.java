/*
 * Unchecked invalid-input exception whose code is always INVALID_RTCSERVER_UID (9), whether or not
 * a message is given.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidRTCServerUIDException extends AdminInvalidInputException
{
	private static final long serialVersionUID = 3659451723586789196L;
	public InvalidRTCServerUIDException() 
	{
		super(AdminExceptionCodes.INVALID_RTCSERVER_UID);
	}
	
	public InvalidRTCServerUIDException(String message)
	{
		super(AdminExceptionCodes.INVALID_RTCSERVER_UID,message);
	}
}
