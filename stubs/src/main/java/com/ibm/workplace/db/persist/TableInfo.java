/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): the table a class is stored in. */
package com.ibm.workplace.db.persist;

public class TableInfo {

	private final String _tableName;

	public TableInfo(String tableName) {
		_tableName = tableName;
	}

	public String getTableName() {
		return _tableName;
	}
}
