/*
 * Unchecked invalid-input exception that always carries INVALID_CUSTOMPROPERTY_NAME (2) as its
 * code, with an optional detail message.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidCustomPropertyNameException extends AdminInvalidInputException
{
	private static final long serialVersionUID = -102010325210105839L;

	public InvalidCustomPropertyNameException() 
	{
		super(AdminExceptionCodes.INVALID_CUSTOMPROPERTY_NAME);
	}
	
	public InvalidCustomPropertyNameException(String message)
	{
		super(AdminExceptionCodes.INVALID_CUSTOMPROPERTY_NAME,message);
	}
}
