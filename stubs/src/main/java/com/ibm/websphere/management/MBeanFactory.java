/*
 * Stand-in for the application server's MBean factory: activates collaborators as MBeans in the platform MBeanServer.
 */
package com.ibm.websphere.management;

import javax.management.ObjectName;

import com.ibm.websphere.management.exception.AdminException;

public interface MBeanFactory {

	ObjectName activateMBean(String type, RuntimeCollaborator collaborator, String id, String descriptor)
			throws AdminException;

	void deactivateMBean(ObjectName name) throws AdminException;

	/** The first registered MBean of this type, or null. */
	ObjectName findMBean(String type) throws AdminException;
}
