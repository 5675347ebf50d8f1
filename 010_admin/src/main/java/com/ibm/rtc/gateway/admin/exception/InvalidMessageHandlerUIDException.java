/*
 * Unchecked invalid-input exception whose code is always INVALID_MESSAGEHANDLER_UID (5), whether
 * or not a message is supplied.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidMessageHandlerUIDException extends AdminInvalidInputException
{
	private static final long serialVersionUID = 980404842415463687L;
	
	public InvalidMessageHandlerUIDException() 
	{
		super(AdminExceptionCodes.INVALID_MESSAGEHANDLER_UID);
	}
	
	public InvalidMessageHandlerUIDException(String message)
	{
		super(AdminExceptionCodes.INVALID_MESSAGEHANDLER_UID,message);
	}
}
