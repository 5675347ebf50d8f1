/*
 * Stand-in for the database vendor's JDBC driver class, loaded by name: registers itself with DriverManager and hands
 * every connection on to the served H2 driver, so the URL given is an H2 URL (jdbc:h2:...).
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {

	private final Driver served = new org.h2.Driver();

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * jdbc:db2: URLs give null here, as H2 rejects them; the real driver connects.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		return served.connect(url, info);
	}

	public boolean acceptsURL(String url) throws SQLException {
		return served.acceptsURL(url);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return served.getPropertyInfo(url, info);
	}

	public int getMajorVersion() {
		return served.getMajorVersion();
	}

	public int getMinorVersion() {
		return served.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return served.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return served.getParentLogger();
	}
}
