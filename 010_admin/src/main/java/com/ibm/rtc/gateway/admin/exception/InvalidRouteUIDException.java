/*
 * Unchecked exception always coded INVALID_ROUTE_UID (8); both constructors set it, one also
 * taking a message.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidRouteUIDException extends AdminInvalidInputException
{
	private static final long serialVersionUID = 8027827083436357941L;
	
	public InvalidRouteUIDException() 
	{
		super(AdminExceptionCodes.INVALID_ROUTE_UID);
	}
	
	public InvalidRouteUIDException(String message)
	{
		super(AdminExceptionCodes.INVALID_ROUTE_UID,message);
	}
}
