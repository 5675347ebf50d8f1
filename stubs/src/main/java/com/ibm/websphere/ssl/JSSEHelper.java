/*
 * Stand-in for the application server's SSL configuration helper. Its one SSL configuration,
 * NodeDefaultSSLSettings, is this process's javax.net.ssl key and trust stores (system properties
 * javax.net.ssl.keyStore, .keyStorePassword, .keyStoreType, .trustStore, .trustStorePassword,
 * .trustStoreType); it exists when a key store is set.
 */
package com.ibm.websphere.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class JSSEHelper {

	private static final JSSEHelper INSTANCE = new JSSEHelper();

	public static JSSEHelper getInstance() {
		return INSTANCE;
	}

	public boolean doesSSLConfigExist(String alias) {
		return "NodeDefaultSSLSettings".equals(alias) && System.getProperty("javax.net.ssl.keyStore") != null;
	}

	public Properties getProperties(String alias) throws SSLException {
		if (!doesSSLConfigExist(alias)) throw new SSLException("no SSL configuration " + alias);
		Properties p = new Properties();
		String[] names = { "keyStore", "keyStorePassword", "keyStoreType", "trustStore", "trustStorePassword", "trustStoreType" };
		for (String n : names) {
			String v = System.getProperty("javax.net.ssl." + n);
			if (v != null) p.setProperty("com.ibm.ssl." + n, v);
		}
		p.setProperty("com.ibm.ssl.protocol", "TLS");
		return p;
	}

	/** A context over the configuration's key and trust stores; the connection info (direction) changes nothing. */
	public SSLContext getSSLContext(Map connectionInfo, Properties props) throws SSLException {
		// With null props this stub fails with an SSLException, while the product's helper then
		// picks a configuration from the connection info.
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			char[] keyPass = password(props, "com.ibm.ssl.keyStorePassword");
			kmf.init(load(props, "com.ibm.ssl.keyStore", keyPass), keyPass);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			String trust = props.getProperty("com.ibm.ssl.trustStore") != null ? "com.ibm.ssl.trustStore" : "com.ibm.ssl.keyStore";
			tmf.init(load(props, trust, password(props, trust + "Password")));
			SSLContext context = SSLContext.getInstance(props.getProperty("com.ibm.ssl.protocol", "TLS"));
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			throw new SSLException(e);
		}
	}

	private static char[] password(Properties props, String key) {
		String p = props.getProperty(key);
		return p == null ? null : p.toCharArray();
	}

	private static KeyStore load(Properties props, String key, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance(props.getProperty(key + "Type", KeyStore.getDefaultType()));
		InputStream in = new FileInputStream(props.getProperty(key));
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		return ks;
	}
}
