/*
 * Stand-in for the application server's configuration model: the session cookie settings.
 */
package com.ibm.websphere.models.config.applicationserver.webcontainer;

public interface Cookie {

	String getName();
}
