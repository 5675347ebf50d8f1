/*
 * Seeds one community in an in-memory H2 database and reads the configuration two ways, checking
 * that community with the same assertions each time.
 */
package com.ibm.rtc.gateway.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.rtc.gateway.service.dao.DataMapper;

/** The configuration read from the RTC_* tables, through the persistence layer and over plain JDBC. */
public class DatabaseConfigTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the seeded rows outlast the seed connection.
	 */
	static final String URL = "jdbc:h2:mem:rtcgw;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:rtcgateway.sql'";

	@BeforeClass
	public static void seed() throws Exception {
		// Gives the data source name the same URL, so the readers reach the seeded database.
		System.setProperty("rtc.jndi.jdbc/rtcDataSrc", URL);
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
			// MERGE updates a row whose key exists instead of failing, so seeding twice does not
			// fail.
			s.execute("MERGE INTO RTC_COMMUNITY VALUES ('DB1', 0, 'dbsip')");
			// The rows chain by key: provider DBP1 belongs to community DB1, connection DBC1 to
			// DBP1, and the domain and property rows to DB1.
			s.execute("MERGE INTO RTC_PROVIDER VALUES ('DBP1', 'DB1', 'C_SIP', 'dbsip')");
			s.execute("MERGE INTO RTC_CONNECTION VALUES ('DBC1', 'DBP1', 0, 5070, 0, '127.0.0.1', 'dbsip', null)");
			s.execute("MERGE INTO RTC_COMM_DOMAIN VALUES ('DBD1', 'DB1', 'db.example.com')");
			s.execute("MERGE INTO RTC_COMMPROP VALUES ('DBCP1', 'DB1', 0, 'session_timeout', '77', null)");
		}
	}

	/**
	 * Returns null when absent, so check then fails on assertNotNull.
	 */
	private static Community find(Collection communities, String name) {
		for (Object o : communities)
			if (name.equals(((Community) o).getName()))
				return (Community) o;
		return null;
	}

	private static void check(Community c) {
		assertNotNull(c);
		// The provider row's C_SIP code is expected to resolve to this connector class.
		assertEquals("com.ibm.rtc.gateway.nativesip.NativeSipConnector", c.getProtocolConnector().getConnectorClass());
		assertEquals(5070, c.getConnection().getPort());
		assertEquals("[db.example.com]", c.getDomains().toString());
		assertEquals("77", c.getCustomPropertyValue("session_timeout"));
	}

	@Test
	public void loadsThroughThePersistenceLayer() throws Exception {
		DataMapper.initializepm();
		DaoFactory.getInstance().getCacheDao().forceLoadCache();
		DB2ConfigMngr mngr = DB2ConfigMngr.getInstance();
		mngr.read();
		check(find(mngr.getCommunities(), "dbsip"));
		assertEquals(10000, mngr.getMaxIMSessions());
		assertEquals(6, mngr.getConnectors().size());
	}

	@Test
	public void loadsOverJdbc() {
		// Cleared in finally so no later test sees it.
		System.setProperty("jdbcUrl", URL + "@:");
		try {
			org.junit.Assert.assertTrue(DB2_JDBCMgr.isConnectViaJDBC());
		} finally {
			System.clearProperty("jdbcUrl");
		}
		DB2_JDBCMgr mngr = DB2_JDBCMgr.getInstance();
		mngr.readData();
		check(find(mngr.getCommunities(), "dbsip"));
		assertEquals(10000, mngr.getMaxSubscriptions());
	}
}
