package com.ibm.rtc.gateway.admin.exception;

/**
 * Unchecked counterpart of AdminCodedExceptionSupport; only the coded constructors are public, so
 * callers need not declare it.
 */
public abstract class AdminInvalidInputException extends IllegalArgumentException implements AdminCodedException
{
	private int _errorCode;
	// Default constructor is private...no error code!
	private AdminInvalidInputException()
	{
		super();
	}
	// Message-only constructor is private...no error code!
	private AdminInvalidInputException(String message)
	{
		super(message);
	}
	/**
	 * Constructs a new AdminInvalidInputException with the specified detail error code 
	 * @param errorCode
	 */
	public AdminInvalidInputException(int errorCode)
	{
		super();
		// Sets the code after the super constructor runs, as in the checked base class.
		setExceptionCode(errorCode);
	}
	
	/**
	 * Constructs a new AdminInvalidInputException with the specified detail message and error code 
	 * @param errorCode
	 * @param message the detail message
	 */
	public AdminInvalidInputException(int errorCode, String message)
	{
		super(message);
		setExceptionCode(errorCode);
	}

	/**
	 * Sets the error code for this exception
	 */
	public final void setExceptionCode(int errorCode)
	{
		_errorCode=errorCode;
	}
	
	/**
	 * gets the error code for this exception
	 * @return
	 */
	public final int getExceptionCode()
	{
		return(_errorCode);
	}
	
}
