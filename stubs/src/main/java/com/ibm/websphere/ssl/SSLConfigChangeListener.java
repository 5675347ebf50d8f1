/*
 * Stand-in for the application server's listener of SSL configuration changes.
 */
package com.ibm.websphere.ssl;

public interface SSLConfigChangeListener {

	void stateChanged(SSLConfigChangeEvent event);
}
