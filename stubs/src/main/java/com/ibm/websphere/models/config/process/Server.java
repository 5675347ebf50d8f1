/*
 * Stand-in for the application server's configuration model: a server of server.xml.
 */
package com.ibm.websphere.models.config.process;

public interface Server {

	String getName();

	String getClusterName();

	/** The server's components, such as its ApplicationServer. */
	java.util.List getComponents();
}
