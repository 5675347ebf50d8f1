/*
 * Unchecked invalid-input exception always coded INVALID_MESSAGEHANDLER_TYPE (4), with or without
 * a detail message.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidMessageHandlerTypeException extends AdminInvalidInputException
{
	public InvalidMessageHandlerTypeException() 
	{
		super(AdminExceptionCodes.INVALID_MESSAGEHANDLER_TYPE);
	}
	
	public InvalidMessageHandlerTypeException(String message)
	{
		super(AdminExceptionCodes.INVALID_MESSAGEHANDLER_TYPE,message);
	}

}
