/*
 * Stand-in for the application server's security context manager factory. This process has one identity, so
 * running as the server runs the action on the caller's thread as it is.
 */
package com.ibm.ws.security.core;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class ContextManagerFactory {

	private static final ContextManager MANAGER = new ContextManager() {
		public Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException {
			try {
				return action.run();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new PrivilegedActionException(e);
			}
		}
	};

	public static ContextManager getInstance() {
		return MANAGER;
	}
}
