package com.ibm.rtc.gateway.admin.exception;

/**
 * Exception thrown when the message handler cannot be located
 */
public class MessageHandlerNotFoundException extends AdminCodedExceptionSupport
{
	private static final long serialVersionUID = 6368846324847683134L;

	/**
	 * Default constructor
	 */
	public MessageHandlerNotFoundException()
	{
		// Every constructor fixes the code to MESSAGEHANDLER_NOT_FOUND, so callers cannot choose
		// another.
		super(AdminExceptionCodes.MESSAGEHANDLER_NOT_FOUND);
	}

	/**
	 * Message-only constructor
	 * @param message
	 */
	public MessageHandlerNotFoundException(String message)
	{
		super(AdminExceptionCodes.MESSAGEHANDLER_NOT_FOUND,message);
	}
	
	/**
	 * Message/Throwable constructor 
	 * @param message
	 * @param throwable
	 */
	public MessageHandlerNotFoundException(String message, Throwable throwable)
	{
		super(AdminExceptionCodes.MESSAGEHANDLER_NOT_FOUND,message,throwable);
	}
	
	/**
	 * Throwable-only constructor
	 * @param throwable
	 */
	public MessageHandlerNotFoundException(Throwable throwable)
	{
		super(AdminExceptionCodes.MESSAGEHANDLER_NOT_FOUND,throwable);
	}
}
