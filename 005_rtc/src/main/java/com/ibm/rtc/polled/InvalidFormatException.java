/*
 * An exception for rejected input that carries a byte errorCode which callers read through
 * getErrorCode. The codes run 0, 1, 2, 4, 8, 16, 17, 18; every constructor sets the code
 * explicitly, so the GENERAL_FORMAT_PROBLEM default applies only if code in this package resets
 * the field.
 */
package com.ibm.rtc.polled;

public class InvalidFormatException extends Exception {
	
	private static final long serialVersionUID = 6855188336342413307L;
	
	public final static byte GENERAL_FORMAT_PROBLEM = 0;
	public final static byte CONTAINER_NAME_EXCEEDS_MAX = 1;
	public final static byte KEY_EXCEEDS_MAX = 2;
	public final static byte VALUE_EXCEEDS_MAX = 4;
	public final static byte STRING_CONTAINS_INVALID_CHAR = 8;
	public final static byte DANGEROUS_CONTENT = 16;
	public final static byte INVALID_JSON = 17;
	public final static byte SPOOFING_ATTEMPT_DETECTED = 18;
	
	byte errorCode = InvalidFormatException.GENERAL_FORMAT_PROBLEM;

	public InvalidFormatException(String message, byte errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public InvalidFormatException(String message, byte errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public byte getErrorCode(){
		return errorCode;
	}
}
