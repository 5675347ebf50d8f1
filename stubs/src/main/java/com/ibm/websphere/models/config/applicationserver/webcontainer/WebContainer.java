/*
 * Stand-in for the application server's configuration model: the web container of an application server.
 */
package com.ibm.websphere.models.config.applicationserver.webcontainer;

public interface WebContainer {

	/** Its services, such as its SessionManager. */
	java.util.List getServices();
}
