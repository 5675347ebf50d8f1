/*
 * Stand-in for the application server's configuration service: configuration objects named by ObjectName, each a
 * list of attributes; ConfigServiceFactory's implementation keeps them in memory.
 */
package com.ibm.websphere.management.configservice;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

public interface ConfigService {

	/** Objects along a containment path such as "Cell", "Server=server1" or "Node=n:ServerIndex=". */
	ObjectName[] resolve(Session session, String containmentPath) throws ConfigServiceException, ConnectorException;

	ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
			throws ConfigServiceException, ConnectorException;

	AttributeList getAttributesMetaInfo(String type) throws ConfigServiceException, ConnectorException;

	Object getAttribute(Session session, ObjectName object, String name) throws ConfigServiceException, ConnectorException;

	AttributeList getAttributes(Session session, ObjectName object, String[] names, boolean all)
			throws ConfigServiceException, ConnectorException;

	void setAttributes(Session session, ObjectName object, AttributeList attributes)
			throws ConfigServiceException, ConnectorException;

	void addElement(Session session, ObjectName object, String name, Object element, int index)
			throws ConfigServiceException, ConnectorException;

	void save(Session session, boolean overwrite) throws ConfigServiceException, ConnectorException;

	void discard(Session session) throws ConfigServiceException, ConnectorException;
}
