/*
 * A checked exception whose four constructors pass an optional message and cause straight to
 * Exception, adding no state of its own.
 */
package com.ibm.rtc.common.vmm;

public class VMMServiceException extends Exception {

	/**
	 * A fixed serialization id lets serialized instances still deserialize after compatible
	 * changes to this class.
	 */
	private static final long serialVersionUID = -8615210861657172710L;

	public VMMServiceException() {
		super();
	}

	public VMMServiceException(String message) {
		super(message);
	}

	public VMMServiceException(Throwable cause) {
		super(cause);
	}

	public VMMServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
