/*
 * Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): creates the persistence module from
 * properties: db.persist.datasrc.source ("jndi"), db.persist.datasrc (the data source's naming name) and
 * db.persist.cfg-file (the mapping resource: <class name table oid> elements holding <column name property type>
 * and <parent class column property> elements). The module stores objects over JDBC through that data source.
 */
package com.ibm.workplace.db.persist;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistMgrFactory {

	private PersistMgrFactory() {
	}

	public static PersistenceModule getPersistenceModule(Properties props)
			throws MappingException, SQLException, NamingException {
		if (!"jndi".equals(props.getProperty("db.persist.datasrc.source")))
			throw new MappingException("unsupported data source kind: " + props.getProperty("db.persist.datasrc.source"));
		DataSource dataSource = (DataSource) new InitialContext().lookup(props.getProperty("db.persist.datasrc"));
		String cfgFile = props.getProperty("db.persist.cfg-file");
		Map<Class, TableInfo> tables = new HashMap<Class, TableInfo>();
		try (InputStream mapping = PersistMgrFactory.class.getResourceAsStream(cfgFile)) {
			if (mapping == null)
				throw new MappingException("mapping resource not found: " + cfgFile);
			NodeList classes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mapping)
					.getElementsByTagName("class");
			for (int i = 0; i < classes.getLength(); i++) {
				Element c = (Element) classes.item(i);
				Class type = Class.forName(c.getAttribute("name"));
				TableInfo t = new TableInfo(c.getAttribute("table"), type, c.getAttribute("oid"));
				NodeList cols = c.getElementsByTagName("column");
				for (int j = 0; j < cols.getLength(); j++) {
					Element e = (Element) cols.item(j);
					t.columns.add(new String[] { e.getAttribute("name"), e.getAttribute("property"), e.getAttribute("type") });
				}
				NodeList parents = c.getElementsByTagName("parent");
				for (int j = 0; j < parents.getLength(); j++) {
					Element e = (Element) parents.item(j);
					t.parents.add(new String[] { e.getAttribute("class"), e.getAttribute("column"), e.getAttribute("property") });
				}
				tables.put(type, t);
			}
		} catch (MappingException e) {
			throw e;
		} catch (Exception e) {
			MappingException me = new MappingException("cannot read the mapping " + cfgFile + ": " + e);
			me.initCause(e);
			throw me;
		}
		return JdbcPersistenceModule.install(dataSource, tables);
	}
}
