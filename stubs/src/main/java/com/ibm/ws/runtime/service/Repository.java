/*
 * Stand-in for the application server's configuration repository.
 */
package com.ibm.ws.runtime.service;

public interface Repository {

	ConfigRoot getConfigRoot();
}
