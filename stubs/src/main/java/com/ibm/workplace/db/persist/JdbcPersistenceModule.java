/*
 * Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): the persistence module over JDBC.
 * Each mapped class is one table; a new object gets a generated object id and is inserted, a stored one is updated;
 * children are the rows whose parent column holds the parent's object id, and are also handed to the parent's list
 * property. Work runs on the thread's transaction when one is open, else on a connection of its own.
 */
package com.ibm.workplace.db.persist;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

class JdbcPersistenceModule implements PersistenceModule {

	static final ThreadLocal<Connection> TX = new ThreadLocal<Connection>();
	static volatile JdbcPersistenceModule current;

	final DataSource dataSource;
	private final Map<Class, TableInfo> tables;

	private JdbcPersistenceModule(DataSource dataSource, Map<Class, TableInfo> tables) {
		this.dataSource = dataSource;
		this.tables = tables;
	}

	static JdbcPersistenceModule install(DataSource dataSource, Map<Class, TableInfo> tables) {
		current = new JdbcPersistenceModule(dataSource, tables);
		return current;
	}

	public TableInfo getTableInfo(Class type) throws MappingException {
		TableInfo t = tables.get(type);
		if (t == null)
			throw new MappingException("no mapping for " + type.getName());
		return t;
	}

	public List getListOfObjects(Class type, SQLQuery query) throws MappingException, SQLException {
		TableInfo t = query.getTable() != null ? query.getTable() : getTableInfo(type);
		return select(t, "SELECT * FROM " + t.getTableName(), null);
	}

	public List getAssociatedObjects(Class childClass, Persistable parent) throws MappingException, SQLException {
		TableInfo t = getTableInfo(childClass);
		for (String[] p : t.parents) {
			if (!p[0].equals(parent.getClass().getName()))
				continue;
			List children = select(t, "SELECT * FROM " + t.getTableName() + " WHERE " + p[1] + " = ?",
					((BaseObject) parent).getOid());
			try {
				parent.getClass().getMethod("set" + p[2], List.class).invoke(parent, children);
			} catch (Exception e) {
				throw mapping("cannot set " + p[2] + " of " + parent.getClass().getName(), e);
			}
			return children;
		}
		throw new MappingException(childClass.getName() + " has no parent " + parent.getClass().getName());
	}

	public void saveObject(Persistable object) throws MappingException, SQLException {
		BaseObject o = (BaseObject) object;
		TableInfo t = getTableInfo(o.getClass());
		StringBuilder sql = new StringBuilder();
		boolean insert = o.isNew();
		if (insert) {
			if (o.getOid() == null)
				o.setOid(UUID.randomUUID().toString().replace("-", ""));
			StringBuilder values = new StringBuilder("?");
			sql.append("INSERT INTO ").append(t.getTableName()).append(" (").append(t.oidColumn);
			for (String[] c : t.columns) {
				sql.append(", ").append(c[0]);
				values.append(", ?");
			}
			sql.append(") VALUES (").append(values).append(')');
		} else {
			sql.append("UPDATE ").append(t.getTableName()).append(" SET ");
			for (int i = 0; i < t.columns.size(); i++)
				sql.append(i == 0 ? "" : ", ").append(t.columns.get(i)[0]).append(" = ?");
			sql.append(" WHERE ").append(t.oidColumn).append(" = ?");
		}
		Connection con = connection();
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			int i = 1;
			if (insert)
				ps.setString(i++, o.getOid());
			for (String[] c : t.columns)
				ps.setObject(i++, get(o, c));
			if (!insert)
				ps.setString(i, o.getOid());
			ps.executeUpdate();
		} catch (SQLException e) {
			if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
				DuplicateKeyException de = new DuplicateKeyException(e.getMessage());
				de.initCause(e);
				throw de;
			}
			throw e;
		} finally {
			release(con);
		}
		o.setNew(false);
	}

	public void deleteByOID(Class type, String oid) throws MappingException, SQLException {
		TableInfo t = getTableInfo(type);
		Connection con = connection();
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + t.getTableName() + " WHERE " + t.oidColumn + " = ?")) {
			ps.setString(1, oid);
			ps.executeUpdate();
		} finally {
			release(con);
		}
	}

	private List select(TableInfo t, String sql, String param) throws MappingException, SQLException {
		List list = new ArrayList();
		Connection con = connection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			if (param != null)
				ps.setString(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					BaseObject o = (BaseObject) t.type.getConstructor().newInstance();
					o.setOid(rs.getString(t.oidColumn));
					for (String[] c : t.columns)
						set(o, c, rs);
					o.setNew(false);
					list.add(o);
				}
			}
		} catch (SQLException e) {
			throw e;
		} catch (MappingException e) {
			throw e;
		} catch (Exception e) {
			throw mapping("cannot build " + t.type.getName(), e);
		} finally {
			release(con);
		}
		return list;
	}

	private static Class javaType(String type) {
		if ("int".equals(type)) return int.class;
		if ("long".equals(type)) return long.class;
		if ("boolean".equals(type)) return boolean.class;
		if ("timestamp".equals(type)) return Timestamp.class;
		return String.class;
	}

	private static void set(BaseObject o, String[] c, ResultSet rs) throws Exception {
		Class type = javaType(c[2]);
		Object v = type == int.class ? Integer.valueOf(rs.getInt(c[0])) : type == long.class ? Long.valueOf(rs.getLong(c[0]))
				: type == boolean.class ? Boolean.valueOf(rs.getBoolean(c[0])) : type == Timestamp.class ? rs.getTimestamp(c[0])
						: rs.getString(c[0]);
		o.getClass().getMethod("set" + c[1], type).invoke(o, v);
	}

	private static Object get(BaseObject o, String[] c) throws MappingException {
		try {
			Method m = o.getClass().getMethod((javaType(c[2]) == boolean.class ? "is" : "get") + c[1]);
			return m.invoke(o);
		} catch (Exception e) {
			throw mapping("cannot read " + c[1] + " of " + o.getClass().getName(), e);
		}
	}

	private Connection connection() throws SQLException {
		Connection con = TX.get();
		return con != null ? con : dataSource.getConnection();
	}

	private static void release(Connection con) throws SQLException {
		if (con != TX.get())
			con.close();
	}

	private static MappingException mapping(String message, Exception cause) {
		MappingException me = new MappingException(message + ": " + cause);
		me.initCause(cause);
		return me;
	}
}
