/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): a query over one table; with no condition it selects every row. */
package com.ibm.workplace.db.persist;

public class SQLQuery {

	private final TableInfo _table;

	public SQLQuery(TableInfo table) {
		_table = table;
	}

	public TableInfo getTable() {
		return _table;
	}
}
