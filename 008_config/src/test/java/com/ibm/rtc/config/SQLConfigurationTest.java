/*
 * Creates an in-memory H2 database from config.sql and binds it in JNDI under the name the writer
 * and reader look up. Properties for server "srv" are written twice and then read back.
 */
package com.ibm.rtc.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/** The configuration store through its SqlMap on the data source it looks up. */
public class SQLConfigurationTest {

	@Test
	public void writesUpdatesAndDeletesPerServer() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the reader
		// sees what the writer stored.
		ds.setURL("jdbc:h2:mem:config;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:com/ibm/rtc/config/config.sql'");
		// rebind replaces any earlier binding; it needs a JNDI provider on the test classpath.
		new InitialContext().rebind("jdbc/SametimeDataSource", ds);
		SQLConfigurationWriter writer = new SQLConfigurationWriter();
		Properties p = new Properties();
		p.setProperty("a", "1");
		p.setProperty("b", "2");
		writer.write("srv", p, new TreeSet<String>());
		p.setProperty("a", "3");
		// Here a goes from 1 to 3, and b is named in the set; after the read b is gone, so the set
		// lists keys to delete.
		writer.write("srv", p, new TreeSet<String>(Arrays.asList("b")));
		SQLConfigurationReader reader = new SQLConfigurationReader();
		Properties got = reader.read("srv");
		assertEquals("3", got.getProperty("a"));
		assertNull(got.getProperty("b"));
		// A server with no rows gives empty Properties, not null.
		assertTrue(reader.read("other").isEmpty());
	}
}
