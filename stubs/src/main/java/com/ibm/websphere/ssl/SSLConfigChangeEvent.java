/*
 * Stand-in for the application server's notice that an SSL configuration changed.
 */
package com.ibm.websphere.ssl;

import java.util.EventObject;

public class SSLConfigChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public SSLConfigChangeEvent(String alias) {
		super(alias);
	}
}
