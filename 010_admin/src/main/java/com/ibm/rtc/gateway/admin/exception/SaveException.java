/*
 * Checked exception for failed saves: constructors taking an int use the caller's code, such as a
 * SAVE_ constant, while the rest fall back to GENERAL_SAVE_EXCEPTION (100).
 */
package com.ibm.rtc.gateway.admin.exception;

public class SaveException extends AdminCodedExceptionSupport
{
	private static final long serialVersionUID = -3148770222063446435L;
	
	public SaveException(int errorCode,String message)
	{
		super(errorCode,message);
	}
	
	public SaveException(int errorCode)
	{
		super(errorCode);
	}
	
	public SaveException(int errorCode,String message, Throwable cause)
	{
		super(errorCode,message,cause);
	}
	
	public SaveException(int errorCode,Throwable cause)
	{
		super(errorCode,cause);			
	}
			
	/**
	 * With no code given, getExceptionCode returns 100.
	 */
	public SaveException()
	{
		super(AdminExceptionCodes.GENERAL_SAVE_EXCEPTION);
	}
	
	public SaveException(String message)
	{
		super(AdminExceptionCodes.GENERAL_SAVE_EXCEPTION, message);
	}

	public SaveException(String message, Throwable cause)
	{
		super(AdminExceptionCodes.GENERAL_SAVE_EXCEPTION,message, cause);			
	}	
}
