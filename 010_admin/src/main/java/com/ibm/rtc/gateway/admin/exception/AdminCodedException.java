package com.ibm.rtc.gateway.admin.exception;

/**
 * Marks exceptions that carry an integer code taken from AdminExceptionCodes.
 */
public interface AdminCodedException
{
	/**
	 * Set exception code
	 * @param exceptionCode
	 */
	public void setExceptionCode(int exceptionCode);
	/**
	 * Get exception code
	 * @return
	 */
	public int getExceptionCode();
}
