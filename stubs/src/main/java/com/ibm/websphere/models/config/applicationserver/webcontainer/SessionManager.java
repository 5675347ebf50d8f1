/*
 * Stand-in for the application server's configuration model: the HTTP session manager of a web container.
 */
package com.ibm.websphere.models.config.applicationserver.webcontainer;

public interface SessionManager {

	Cookie getDefaultCookieSettings();
}
