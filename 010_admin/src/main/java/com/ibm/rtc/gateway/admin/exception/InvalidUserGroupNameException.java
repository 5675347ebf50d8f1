/*
 * Unchecked invalid-input exception that always carries INVALID_USERGROUP_NAME (10), with an
 * optional detail message.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidUserGroupNameException extends AdminInvalidInputException
{
	public InvalidUserGroupNameException() 
	{
		super(AdminExceptionCodes.INVALID_USERGROUP_NAME);
	}
	
	public InvalidUserGroupNameException(String message)
	{
		super(AdminExceptionCodes.INVALID_USERGROUP_NAME,message);
	}
}
