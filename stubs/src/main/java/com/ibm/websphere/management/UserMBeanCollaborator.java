/*
 * Stand-in for the application server's collaborator of a user MBean: the wrapped object is the MBean.
 */
package com.ibm.websphere.management;

public class UserMBeanCollaborator extends RuntimeCollaborator {

	public UserMBeanCollaborator(Object mbean) {
		this.target = mbean;
	}
}
