package com.ibm.rtc.gateway.admin.exception;

/**
 * Base for checked admin exceptions; only the coded constructors are public, so every subclass
 * instance carries an error code.
 */
public abstract class AdminCodedExceptionSupport extends Exception implements AdminCodedException
{
	private int _errorCode;

	/**
	 * Default constructor is private...no error code!
	 */
	private AdminCodedExceptionSupport()
	{
		super();
	}

	/**
	 * Message-only constructor is private...no error code!
	 * @param message
	 */
	private AdminCodedExceptionSupport(String message)
	{
		super(message);
	}

	/**
	 * Message/Throwable constructor is private...no error code!
	 * @param message
	 * @param throwable
	 */
	private AdminCodedExceptionSupport(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	
	/**
	 * Throwable-only constructor is private...no error code!
	 * @param throwable
	 */
	private AdminCodedExceptionSupport(Throwable throwable)
	{
		super(throwable);
	}

	/**
	 * Constructs a new AdminCodedExceptionSupport with the specified detail error code 
	 * @param errorCode
	 */
	public AdminCodedExceptionSupport(int errorCode)
	{
		super();
		// The code is set after super returns, so it never stays at its default of zero unless
		// zero is passed.
		setExceptionCode(errorCode);
	}
	
	/**
	 * Constructs a new AdminCodedExceptionSupport with the specified detail message and error code 
	 * @param errorCode
	 * @param message the detail message
	 */
	public AdminCodedExceptionSupport(int errorCode, String message)
	{
		super(message);
		setExceptionCode(errorCode);
	}
	
	/**
	 * Constructs a new AdminCodedExceptionSupport with the specified detail error code and cause.
	 * @param errorCode
	 * @param message the detail message
	 * @param cause the cause of this exception.
	 */
	public AdminCodedExceptionSupport(int errorCode,String message, Throwable cause)
	{
		super(message,cause);
		setExceptionCode(errorCode);
	}
	
	/**
	 * Constructs a new AdminCodedExceptionSupport with the specified cause and error code 
	 * @param errorCode
	 * @param cause the cause of this exception
	 */
	public AdminCodedExceptionSupport(int errorCode,Throwable cause)
	{
		super(cause);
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
