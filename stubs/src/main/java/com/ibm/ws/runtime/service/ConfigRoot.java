/*
 * Stand-in for the root of the application server's configuration repository: its documents by scope and name.
 */
package com.ibm.ws.runtime.service;

import org.eclipse.emf.ecore.resource.Resource;

public interface ConfigRoot {

	int CELL = 0;
	int CLUSTER = 2;
	int NODE = 3;
	int SERVER = 4;

	Resource getResource(int scope, String name);
}
