/*
 * Holds the TLS settings used to build secure XMPP connections: protocol, context provider, client
 * authentication flag, key and trust store details, and JSSE provider class. createSSLRepertoire
 * reads com.ibm.ssl.* entries from the XMPPConfigRdr properties and passes them to the
 * constructor. The constructor replaces each null optional value with a default. The four store
 * files and passwords come from an argument or a javax.net.ssl system property, or the constructor
 * throws. The object is read-only after construction and is exposed through getters and a toString
 * that hides passwords.
 */
package com.ibm.rtc.gateway.xmpp.util;

import java.util.Properties;
import java.util.logging.Logger;

public class SSLRepertoire {
	
	private static String _className = SSLRepertoire.class.getName();
	static final Logger _logger = Logger.getLogger(_className, "com.ibm.rtc.gateway.xmpp.util.util");

	/**
	 * System properties the constructor consults when the matching store file or password argument
	 * is null.
	 */
	private static String KEY_STORE_SYSTEM_KEY = "javax.net.ssl.keyStore";
	private static String KEY_STORE_PASSWORD_SYSTEM_KEY = "javax.net.ssl.keyStorePassword";
	private static String TRUST_STORE_SYSTEM_KEY = "javax.net.ssl.trustStore";
	private static String TRUST_STORE_PASSWORD_SYSTEM_KEY = "javax.net.ssl.trustStorePassword";
	
	public static final int    DEFAULT_SESSION_TIMEOUT     = 30; 
	public static final String DEFAULT_PROTOCOL            = "TLS";

	/**
	 * Defaults the constructor substitutes for null manager names, store types, store providers
	 * and context provider.
	 */
	public static final String DEFAULT_KEY_MANAGER_NAME    = "IbmX509";
	public static final String DEFAULT_TRUST_MANAGER_NAME  = "IbmX509";
	public static final String DEFAULT_KEYSTORE_TYPE       = "JKS";
	public static final String DEFAULT_KEYSTORE_PROVIDER   = "IBMJCE";
	public static final String DEFAULT_TRUSTSTORE_TYPE     = "JKS";
	public static final String DEFAULT_TRUSTSTORE_PROVIDER = "IBMJCE";

	public static final String DEFAULT_CONTEXT_PROVIDER    = "IBMJSSE2";

	public static final String DEFAULT_CLIENT_AUTHENTICATION = "false";
	public static String DEFAULT_JSSE_PROVIDER_CLASS_NAME  = "com.ibm.jsse.IBMJSSEProvider";

	/**
	 * Each setting is assigned once in the constructor and never changed.
	 */
	private final String m_protocol;
	private final String m_contextProvider;
	private final boolean m_isClientAuthenticationEnabled;
	private final String m_keyStoreFile;
	
	private final String m_keyStorePassword;
	private final String m_keyManagerName;
	private final String m_keyStoreProvider;
	private final String m_keyStoreType;
	private final String m_trustStoreFile;
	private final String m_trustStorePassword;
	private final String m_trustManagerName;
	private final String m_trustStoreProvider;
	private final String m_trustStoreType;
	private final String m_jsseProviderClassName;	

	/**
	 * Each optional argument may be null and is then replaced by its default; the four store files
	 * and passwords have no default.
	 */
	public SSLRepertoire( String protocol, String contextProvider,
			boolean isClientAuthenticationEnabled,
			String keyStoreFile, String keyStorePassword, String keyManagerName,
	 		String keyStoreProvider, String keyStoreType, String trustStoreFile, 
	 		String trustStorePassword, String trustManagerName, String trustStoreProvider, 
	 		String trustStoreType, String jsseProviderClassName ) {
		   
		m_protocol = (protocol == null) ? DEFAULT_PROTOCOL : protocol;
		m_contextProvider = (contextProvider == null) ? DEFAULT_CONTEXT_PROVIDER : contextProvider;
		m_isClientAuthenticationEnabled = isClientAuthenticationEnabled;

		// Key store file: the argument first, then javax.net.ssl.keyStore; if both are null,
		// IllegalArgumentException is thrown and no object is created.
		if (keyStoreFile == null) {
			keyStoreFile = System.getProperty(KEY_STORE_SYSTEM_KEY);
		}
		if (keyStoreFile == null) {
			throw new IllegalArgumentException(
					"keyStore File must be set!!!");
		}

		m_keyStoreFile = keyStoreFile;

		// Key store password follows the same rule, through javax.net.ssl.keyStorePassword.
		if (keyStorePassword == null) {
			keyStorePassword = System.getProperty(KEY_STORE_PASSWORD_SYSTEM_KEY);
		}

		if (keyStorePassword == null) {
			throw new IllegalArgumentException(
					"keyStore Password must be set!!!");
		}

		m_keyStorePassword = keyStorePassword;
		m_keyManagerName = (keyManagerName == null) ? DEFAULT_KEY_MANAGER_NAME : keyManagerName;

		m_keyStoreProvider = (keyStoreProvider == null) ? DEFAULT_KEYSTORE_PROVIDER : keyStoreProvider;
		m_keyStoreType = (keyStoreType == null) ? DEFAULT_KEYSTORE_TYPE : keyStoreType;

		// Trust store file follows the same rule, through javax.net.ssl.trustStore, and is checked
		// only after the key store values have passed.
		if (trustStoreFile == null) {
			trustStoreFile = System.getProperty(TRUST_STORE_SYSTEM_KEY);
		}

		if (trustStoreFile == null) {
			throw new IllegalArgumentException(
					"trustStore File must be set!!!");
		}
		m_trustStoreFile = trustStoreFile;
		
		// Trust store password follows the same rule, through javax.net.ssl.trustStorePassword.
		if (trustStorePassword == null) {
			trustStorePassword = System.getProperty(TRUST_STORE_PASSWORD_SYSTEM_KEY);
		}
		if (trustStorePassword == null) {
			throw new IllegalArgumentException(
					"trustStore Password must be set!!!");
		}
 
		m_trustStorePassword = trustStorePassword;
		m_trustManagerName = (trustManagerName == null) ? DEFAULT_TRUST_MANAGER_NAME : trustManagerName;
		m_trustStoreProvider = (trustStoreProvider == null) ? DEFAULT_TRUSTSTORE_PROVIDER : trustStoreProvider;
		m_trustStoreType = (trustStoreType == null) ? DEFAULT_TRUSTSTORE_TYPE : trustStoreType;
		// A null provider class name falls back to DEFAULT_JSSE_PROVIDER_CLASS_NAME as it is at
		// construction time, since that field is not final.
		m_jsseProviderClassName = (jsseProviderClassName == null) ? DEFAULT_JSSE_PROVIDER_CLASS_NAME : jsseProviderClassName;
	}

	public String getContextProvider() {
		return m_contextProvider;
	}

	public boolean isClientAuthenticationEnabled() {
		return m_isClientAuthenticationEnabled;
	}

	public String getKeyManagerName() {
		return m_keyManagerName;
	}
   
	public String getKeyStoreFile() {
		return m_keyStoreFile;
	}

	public String getKeyStoreProvider() {
		return m_keyStoreProvider;
	}

	public String getKeyStoreType() {
		return m_keyStoreType;
	}

	public String getProtocol() {
		return m_protocol;
	}
   
	public String getTrustStoreFile() {
		return m_trustStoreFile;
	}
   
	public String getTrustStorePassword() {
		return m_trustStorePassword;
	}
   
	public String getTrustStoreProvider() {
		return m_trustStoreProvider;
	}

	public String getTrustStoreType() {
		return m_trustStoreType;
	}

	public String getKeyStorePassword() {
		return m_keyStorePassword;
	}

	public String getTrustManagerName() {
		return m_trustManagerName;
	}

	public String getJsseProviderClassName() {
		return m_jsseProviderClassName;
	}
   
	/**
	 * Lists every setting on its own line but shows only the length of each password; the
	 * constructor makes both passwords non-null, so length() cannot throw here.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer("XMPP SSL Repertoire is:\n");
		result.append("protocol ["+m_protocol+"]\n");
		result.append("contextProvider ["+m_contextProvider+"]\n");
		result.append("isClientAuthenticationEnabled ["+m_isClientAuthenticationEnabled+"]\n");
		result.append("keyStoreFile ["+m_keyStoreFile+"]\n");
		result.append("keyStorePassword [len="+m_keyStorePassword.length()+"]\n");
		result.append("keyManagerName ["+m_keyManagerName+"]\n");
		result.append("keyStoreProvider ["+m_keyStoreProvider+"]\n");
		result.append("keyStoreType ["+m_keyStoreType+"]\n");
		result.append("trustStoreFile ["+m_trustStoreFile+"]\n");
		result.append("trustStorePassword [len="+m_trustStorePassword.length()+"]\n");
		result.append("trustManagerName ["+m_trustManagerName+"]\n");
		result.append("trustStoreProvider ["+m_trustStoreProvider+"]\n");
		result.append("trustStoreType ["+m_trustStoreType+"]\n");
		result.append("jsseProviderClassName ["+m_jsseProviderClassName+"]\n");
		return result.toString();
	}

	/**
	 * Builds an instance from the shared configuration properties; each missing entry stays null
	 * and is resolved by the constructor.
	 */
	public static SSLRepertoire createSSLRepertoire() {
		String protocol = null;
		String contextProvider = null;
		boolean isClientAuthenticationEnabled = false;
		String keyStoreFile = null;
		String keyStorePassword = null;
		String keyManager = null;
		String keyStoreProvider = null;
		String keyStoreType = null;
		String trustStoreFile = null;
		String trustStorePassword = null;
		String trustManager = null;
		String trustStoreProvider = null;
		String trustStoreType = null;
		String providerClassName = null;

		// Populate config attributes from the configuration file
		Properties config = XMPPConfigRdr.getInstance().getProperties();

		protocol = config.getProperty("com.ibm.ssl.protocol");

		contextProvider = config.getProperty("com.ibm.ssl.contextProvider");
		// Boolean.parseBoolean returns true only for true in any letter case, so a missing or
		// misspelled value leaves client authentication off.
		isClientAuthenticationEnabled = Boolean.parseBoolean(config.getProperty("com.ibm.ssl.clientAuthentication"));
		keyStoreFile = config.getProperty("com.ibm.ssl.keyStore"); 

		keyStorePassword = config.getProperty("com.ibm.ssl.keyStorePassword");
		keyManager = config.getProperty("com.ibm.ssl.keyManager");
		keyStoreProvider = config.getProperty("com.ibm.ssl.keyStoreProvider");
		keyStoreType = config.getProperty("com.ibm.ssl.keyStoreType");
		trustStoreFile = config.getProperty("com.ibm.ssl.trustStore");
		trustStorePassword = config.getProperty("com.ibm.ssl.trustStorePassword");
		trustManager = config.getProperty("com.ibm.ssl.trustManager");
		trustStoreProvider = config.getProperty("com.ibm.ssl.trustStoreProvider");
		trustStoreType = config.getProperty("com.ibm.ssl.trustStoreType");

		providerClassName = config.getProperty("com.ibm.ssl.providerClassName");

		// May throw IllegalArgumentException when no key or trust store file or password is found
		// in either the configuration or the system properties.
		SSLRepertoire sslRepertoire = new SSLRepertoire(protocol,
				contextProvider, isClientAuthenticationEnabled,
				keyStoreFile, keyStorePassword, keyManager, keyStoreProvider,
				keyStoreType, trustStoreFile, trustStorePassword, trustManager,
				trustStoreProvider, trustStoreType, providerClassName);

		return sslRepertoire;
	}

}
