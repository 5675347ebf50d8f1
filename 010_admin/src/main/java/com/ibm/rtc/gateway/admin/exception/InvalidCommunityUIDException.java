/*
 * Unchecked invalid-input exception whose code is always INVALID_COMMUNITY_UID (1), whether or not
 * a message is given.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidCommunityUIDException extends AdminInvalidInputException
{
	private static final long serialVersionUID = -904239321152222657L;
	
	public InvalidCommunityUIDException() 
	{
		super(AdminExceptionCodes.INVALID_COMMUNITY_UID);
	}
	
	public InvalidCommunityUIDException(String message)
	{
		super(AdminExceptionCodes.INVALID_COMMUNITY_UID,message);
	}
}
