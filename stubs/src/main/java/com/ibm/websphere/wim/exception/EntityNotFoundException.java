/*
 * Stand-in for the application server's user directory exception for an entry that is not there.
 */
package com.ibm.websphere.wim.exception;

public class EntityNotFoundException extends WIMException {

	private static final long serialVersionUID = 1L;

	public EntityNotFoundException(String message) {
		super(message);
	}
}
