/*
 * Unchecked exception whose code is fixed at INVALID_DOMAINNAME (3); both constructors set it, one
 * adding a message.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidDomainNameException extends AdminInvalidInputException
{
	private static final long serialVersionUID = -1096710344767668320L;	
	public InvalidDomainNameException() 
	{
		super(AdminExceptionCodes.INVALID_DOMAINNAME);
	}
	public InvalidDomainNameException(String message)
	{
		super(AdminExceptionCodes.INVALID_DOMAINNAME,message);
	}
}
