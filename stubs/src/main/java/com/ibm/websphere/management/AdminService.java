/*
 * Stand-in for the application server's admin service: names of this process and MBean calls, which
 * AdminServiceFactory's implementation hands to the platform MBeanServer.
 */
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

public interface AdminService {

	String getCellName();

	String getNodeName();

	String getProcessType();

	String getServerType();

	ObjectName getLocalServer();

	MBeanFactory getMBeanFactory();

	Object getAttribute(ObjectName name, String attribute) throws javax.management.AttributeNotFoundException,
			javax.management.InstanceNotFoundException, javax.management.MBeanException, javax.management.ReflectionException,
			com.ibm.websphere.management.exception.ConnectorException;

	Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception;

	Set queryNames(ObjectName name, QueryExp query);
}
