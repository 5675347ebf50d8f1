/*
 * Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): how a class is stored: its table, the
 * column of its object id, its columns with the bean property and type of each, and the parent it belongs to (the
 * column holding the parent's object id and the parent's list property that receives the children).
 */
package com.ibm.workplace.db.persist;

import java.util.ArrayList;
import java.util.List;

public class TableInfo {

	private final String _tableName;
	final Class type;
	final String oidColumn;
	final List<String[]> columns = new ArrayList<String[]>(); // {column, property, type}
	final List<String[]> parents = new ArrayList<String[]>(); // {parent class, column, parent's list property}

	public TableInfo(String tableName) {
		this(tableName, null, null);
	}

	TableInfo(String tableName, Class type, String oidColumn) {
		_tableName = tableName;
		this.type = type;
		this.oidColumn = oidColumn;
	}

	public String getTableName() {
		return _tableName;
	}
}
