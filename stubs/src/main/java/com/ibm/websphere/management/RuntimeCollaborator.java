/*
 * Stand-in for the application server's MBean collaborator base: the object whose methods an activated MBean runs.
 */
package com.ibm.websphere.management;

public class RuntimeCollaborator {

	protected Object target;

	public Object getTarget() {
		return target;
	}
}
