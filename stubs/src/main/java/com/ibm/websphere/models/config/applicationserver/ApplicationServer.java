/*
 * Stand-in for the application server's configuration model: the application server component of a server.
 */
package com.ibm.websphere.models.config.applicationserver;

public interface ApplicationServer {

	/** Its components, such as its WebContainer. */
	java.util.List getComponents();
}
