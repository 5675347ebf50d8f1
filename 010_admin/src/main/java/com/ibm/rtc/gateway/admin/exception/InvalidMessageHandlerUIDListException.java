/*
 * Unchecked exception always coded INVALID_MESSAGEHANDLER_UID_LIST (6); the second constructor
 * only adds a detail message.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidMessageHandlerUIDListException extends AdminInvalidInputException
{
	public InvalidMessageHandlerUIDListException() 
	{
		super(AdminExceptionCodes.INVALID_MESSAGEHANDLER_UID_LIST);
	}
	
	public InvalidMessageHandlerUIDListException(String message)
	{
		super(AdminExceptionCodes.INVALID_MESSAGEHANDLER_UID_LIST,message);
	}
}
