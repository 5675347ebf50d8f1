/*
 * Unchecked invalid-input exception that always reports INVALID_PROTOCOLCONNECTOR_UID (7) from
 * getExceptionCode, with an optional detail message.
 */
package com.ibm.rtc.gateway.admin.exception;

public class InvalidProtocolConnectorUIDException extends AdminInvalidInputException
{
	private static final long serialVersionUID = -471204510175819581L;

	public InvalidProtocolConnectorUIDException() 
	{
		super(AdminExceptionCodes.INVALID_PROTOCOLCONNECTOR_UID);
	}
	
	public InvalidProtocolConnectorUIDException(String message)
	{
		super(AdminExceptionCodes.INVALID_PROTOCOLCONNECTOR_UID,message);
	}
}
