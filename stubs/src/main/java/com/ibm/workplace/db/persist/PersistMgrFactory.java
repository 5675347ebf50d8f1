/*
 * Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): creates the persistence module from properties: db.persist.datasrc.source
 * ("jndi"), db.persist.datasrc (the data source's naming name) and db.persist.cfg-file (the mapping
 * resource). The data source is looked up and the mapping resource read; no module implementation
 * is shipped yet, so a present mapping is reported as unsupported.
 */
package com.ibm.workplace.db.persist;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class PersistMgrFactory {

	private PersistMgrFactory() {
	}

	public static PersistenceModule getPersistenceModule(Properties props)
			throws MappingException, SQLException, NamingException {
		if (!"jndi".equals(props.getProperty("db.persist.datasrc.source")))
			throw new MappingException("unsupported data source kind: " + props.getProperty("db.persist.datasrc.source"));
		DataSource dataSource = (DataSource) new InitialContext().lookup(props.getProperty("db.persist.datasrc"));
		String cfgFile = props.getProperty("db.persist.cfg-file");
		InputStream mapping = PersistMgrFactory.class.getResourceAsStream(cfgFile);
		if (mapping == null)
			throw new MappingException("mapping resource not found: " + cfgFile);
		try {
			mapping.close();
		} catch (java.io.IOException e) {
			// nothing was read
		}
		throw new MappingException("no persistence module for data source " + dataSource + " and mapping " + cfgFile);
	}
}
