/*
 * Stand-in for the application server's naming (JNDI), set through jndi.properties. One name space for the process,
 * in memory, where code and tests bind what they need (names under java:comp/env/ are found under the name that
 * follows as well). What the application server binds is made on the first look-up:
 *   jms/<name>                         when the system property rtc.jndi.jms/<name> is set, from the JMS provider's
 *                                      own naming (ActiveMQ): a connection factory of that broker URL for a name
 *                                      ending in _factory, else the topic of that name;
 *   services/cache/<name>              a LocalDistributedMap of that name;
 *   services/extensionregistry/global  an extension registry filled from every plugin.xml on the class path
 *                                      (in any folder; the namespace of a file is its plugin id);
 *   jdbc/<name>                        when the system property rtc.jndi.jdbc/<name> holds a JDBC URL, a data
 *                                      source over the JDBC driver of that URL.
 * Any other name that nothing bound is not found.
 */
package com.ibm.wsspi.naming;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.CompositeName;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;

import com.ibm.websphere.cache.LocalDistributedMap;

public class LocalContextFactory implements InitialContextFactory {

	private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();
	private static final String ENV = "java:comp/env/";

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return new LocalContext(environment);
	}

	static synchronized Object resolve(String name) throws NamingException {
		Object o = BINDINGS.get(name);
		if (o == null && name.startsWith(ENV)) o = BINDINGS.get(name.substring(ENV.length()));
		if (o != null) return o;
		String n = name.startsWith(ENV) ? name.substring(ENV.length()) : name;
		if (n.startsWith("jms/") && System.getProperty("rtc.jndi." + n) != null) {
			o = jms(n, System.getProperty("rtc.jndi." + n));
		} else if (n.startsWith("services/cache/")) {
			o = new LocalDistributedMap(n);
		} else if (n.equals("services/extensionregistry/global")) {
			o = createRegistry();
		} else if (n.startsWith("jdbc/") && System.getProperty("rtc.jndi." + n) != null) {
			o = new DriverDataSource(System.getProperty("rtc.jndi." + n));
		} else {
			throw new NameNotFoundException(name);
		}
		BINDINGS.put(n, o);
		return o;
	}

	private static Object jms(String name, String value) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		boolean factory = name.endsWith("_factory");
		if (factory) env.put(Context.PROVIDER_URL, value);
		return new InitialContext(env).lookup(factory ? "ConnectionFactory" : "dynamicTopics/" + value);
	}

	private static IExtensionRegistry createRegistry() throws NamingException {
		final ClassLoader loader = LocalContextFactory.class.getClassLoader();
		Object master = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null) {
			public Object createExecutableExtension(RegistryContributor contributor, String className, String name)
					throws CoreException {
				try {
					return Class.forName(className, true, loader).newInstance();
				} catch (Throwable e) {
					throw new CoreException(new Status(IStatus.ERROR, "naming", className, e));
				}
			}
		}, master, null);
		Pattern id = Pattern.compile("<plugin[^>]*\\sid\\s*=\\s*\"([^\"]+)\"");
		try {
			for (Enumeration<URL> roots = loader.getResources(""); roots.hasMoreElements();) {
				URL root = roots.nextElement();
				if (!"file".equals(root.getProtocol())) continue;
				List<Path> files = new ArrayList<Path>();
				try (Stream<Path> s = Files.walk(Paths.get(root.toURI()))) {
					s.filter(p -> p.getFileName().toString().equals("plugin.xml")).forEach(files::add);
				}
				for (Path p : files) {
					byte[] xml = Files.readAllBytes(p);
					Matcher m = id.matcher(new String(xml, "UTF-8"));
					String namespace = m.find() ? m.group(1) : p.toString();
					InputStream in = new ByteArrayInputStream(xml);
					registry.addContribution(in, ContributorFactorySimple.createContributor(namespace), false,
							p.toString(), null, master);
				}
			}
		} catch (Exception e) {
			NamingException ne = new NamingException("cannot read the plugin.xml files");
			ne.setRootCause(e);
			throw ne;
		}
		return registry;
	}

	static class LocalContext implements Context {
		private final Hashtable<Object, Object> env;

		LocalContext(Hashtable<?, ?> environment) {
			env = environment == null ? new Hashtable<Object, Object>() : new Hashtable<Object, Object>(environment);
		}

		/**
		 * An empty name ends in NameNotFoundException in this stub, whereas
		 * javax.naming.Context.lookup returns a new instance of this context for an empty name.
		 */
		public Object lookup(String name) throws NamingException {
			return resolve(name);
		}

		public Object lookup(Name name) throws NamingException {
			return lookup(name.toString());
		}

		public void bind(String name, Object obj) throws NamingException {
			if (BINDINGS.putIfAbsent(name, obj) != null) throw new javax.naming.NameAlreadyBoundException(name);
		}

		public void bind(Name name, Object obj) throws NamingException {
			bind(name.toString(), obj);
		}

		public void rebind(String name, Object obj) {
			BINDINGS.put(name, obj);
		}

		public void rebind(Name name, Object obj) {
			rebind(name.toString(), obj);
		}

		public void unbind(String name) {
			BINDINGS.remove(name);
		}

		public void unbind(Name name) {
			unbind(name.toString());
		}

		public void rename(String oldName, String newName) throws NamingException {
			Object o = BINDINGS.remove(oldName);
			if (o == null) throw new NameNotFoundException(oldName);
			BINDINGS.put(newName, o);
		}

		public void rename(Name oldName, Name newName) throws NamingException {
			rename(oldName.toString(), newName.toString());
		}

		/**
		 * Listing names and bindings, and creating or destroying subcontexts, always throw
		 * OperationNotSupportedException here, whereas javax.naming.Context defines all four.
		 */
		public NamingEnumeration list(String name) throws NamingException {
			throw new OperationNotSupportedException();
		}

		public NamingEnumeration list(Name name) throws NamingException {
			throw new OperationNotSupportedException();
		}

		public NamingEnumeration listBindings(String name) throws NamingException {
			throw new OperationNotSupportedException();
		}

		public NamingEnumeration listBindings(Name name) throws NamingException {
			throw new OperationNotSupportedException();
		}

		public void destroySubcontext(String name) throws NamingException {
			throw new OperationNotSupportedException();
		}

		public void destroySubcontext(Name name) throws NamingException {
			throw new OperationNotSupportedException();
		}

		public Context createSubcontext(String name) throws NamingException {
			throw new OperationNotSupportedException();
		}

		public Context createSubcontext(Name name) throws NamingException {
			throw new OperationNotSupportedException();
		}

		public Object lookupLink(String name) throws NamingException {
			return lookup(name);
		}

		public Object lookupLink(Name name) throws NamingException {
			return lookup(name);
		}

		public NameParser getNameParser(String name) {
			return new NameParser() {
				public Name parse(String n) throws NamingException {
					return new CompositeName(n);
				}
			};
		}

		public NameParser getNameParser(Name name) {
			return getNameParser(name.toString());
		}

		public String composeName(String name, String prefix) {
			return prefix == null || prefix.length() == 0 ? name : prefix + "/" + name;
		}

		public Name composeName(Name name, Name prefix) throws NamingException {
			return new CompositeName(composeName(name.toString(), prefix.toString()));
		}

		public Object addToEnvironment(String propName, Object propVal) {
			return env.put(propName, propVal);
		}

		public Object removeFromEnvironment(String propName) {
			return env.remove(propName);
		}

		public Hashtable<?, ?> getEnvironment() {
			return env;
		}

		public void close() {
		}

		public String getNameInNamespace() {
			return "";
		}
	}

	/** A data source that opens each connection through DriverManager. */
	static class DriverDataSource implements DataSource {
		private final String url;

		DriverDataSource(String url) {
			this.url = url;
		}

		public Connection getConnection() throws SQLException {
			return DriverManager.getConnection(url);
		}

		public Connection getConnection(String user, String password) throws SQLException {
			return DriverManager.getConnection(url, user, password);
		}

		/**
		 * The log writer and login timeout are DriverManager's process-wide settings, so setting
		 * them on one DriverDataSource changes them for every other one and for all DriverManager
		 * connections, unlike a DataSource, whose settings belong to that source alone.
		 */
		public PrintWriter getLogWriter() {
			return DriverManager.getLogWriter();
		}

		public void setLogWriter(PrintWriter out) {
			DriverManager.setLogWriter(out);
		}

		public void setLoginTimeout(int seconds) {
			DriverManager.setLoginTimeout(seconds);
		}

		public int getLoginTimeout() {
			return DriverManager.getLoginTimeout();
		}

		public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		/**
		 * unwrap always throws and isWrapperFor always returns false, even for DataSource itself,
		 * unlike java.sql.Wrapper, where an object that implements the interface returns itself
		 * and true.
		 */
		public <T> T unwrap(Class<T> iface) throws SQLException {
			throw new SQLException("not a wrapper");
		}

		public boolean isWrapperFor(Class<?> iface) {
			return false;
		}
	}
}
