/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): reads and writes stored objects. */
package com.ibm.workplace.db.persist;

import java.sql.SQLException;
import java.util.List;

public interface PersistenceModule {

	TableInfo getTableInfo(Class persistableClass) throws MappingException;

	List getListOfObjects(Class persistableClass, SQLQuery query) throws MappingException, SQLException;

	void saveObject(Persistable object) throws MappingException, SQLException;

	void deleteByOID(Class persistableClass, String oid) throws MappingException, SQLException;

	List getAssociatedObjects(Class childClass, Persistable parent) throws MappingException, SQLException;
}
