/*
 * Stand-in for the application server's security context manager.
 */
package com.ibm.ws.security.core;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public interface ContextManager {

	/** Runs the action as the server itself; a failure of the action comes back as its cause. */
	Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException;
}
