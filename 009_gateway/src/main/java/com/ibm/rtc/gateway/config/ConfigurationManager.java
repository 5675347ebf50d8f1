/*
 * Builds the one gateway configuration when the class loads, choosing one source in this order:
 * JDBC if DB2_JDBCMgr says to connect via JDBC, otherwise the XML file if XMLConfigMngr says to
 * load only XML, otherwise DB2ConfigMngr. Each path calls the source's read, then puts its lists
 * and limits into the fields inherited from ConfigMngrBase. The domain, name and property lookups
 * defined there then work on whichever source was picked. readDB2 can later merge DB2 data into
 * the current lists. The type and class lookups return the name of the first connector that
 * matches, in list order.
 */
package com.ibm.rtc.gateway.config;

import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.service.NotifyConfigChange;
import com.ibm.rtc.gateway.service.interfaces.IConfigChangeListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Combined configuration of the Gateway, consists of the plugins (handlers), communities and
 * connectors that are used by the gateway, plus a few other properties. The data is read via JDBC,
 * from the XML file or from the database.
 */
public class ConfigurationManager extends ConfigMngrBase {

	private ConfigurationManager() {
		// init creates the empty Vectors first, because initFromDatabase and readDB2 append to
		// them with addAll. The JDBC and XML paths replace them outright.
		super.init();

		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_name, "ConfigurationManager");

		if (DB2_JDBCMgr.isConnectViaJDBC()) {
			readFromJDBC();
		} else if (XMLConfigMngr.isLoadOnlyXml()) {
			initFromXMLFile();
		} else {
			initFromDatabase();
		}
	}

	private void readFromJDBC() {
		DB2_JDBCMgr jdbcMgr = DB2_JDBCMgr.getInstance();
		jdbcMgr.readData();

		// These assignments replace the empty lists from init with the lists the JDBC manager
		// returns.
		_communities = jdbcMgr.getCommunities();
		_connectors = jdbcMgr.getConnectors();
		_plugins = jdbcMgr.getPlugins();
		_maxIMSessions = jdbcMgr.getMaxIMSessions();
		_maxSubscriptions = jdbcMgr.getMaxSubscriptions();
		_interval = jdbcMgr.getInterval();
		_sessionTimeOutInterval = jdbcMgr.getSessionTimeOutInterval();
	}

	private void initFromXMLFile() {
		XMLConfigMngr xmlMngr = XMLConfigMngr.getInstance();
		if (s_logger.isLoggable(Level.INFO))
			s_logger.log(Level.INFO, "info.config.srtxml");
		xmlMngr.read();
		if (s_logger.isLoggable(Level.INFO))
			s_logger.log(Level.INFO, "info.config.endxml");
		// This prints the summary of the XML source itself, and only when INFO is enabled.
		xmlMngr.logData();
		if (s_logger.isLoggable(Level.INFO))
			s_logger.log(Level.INFO, "info.config.xmlonly");

		_communities = xmlMngr.getCommunities();
		_connectors = xmlMngr.getConnectors();
		_plugins = xmlMngr.getPlugins();
		_maxIMSessions = xmlMngr.getMaxIMSessions();
		_maxSubscriptions = xmlMngr.getMaxSubscriptions();
		_interval = xmlMngr.getInterval();
		_sessionTimeOutInterval = xmlMngr.getSessionTimeOutInterval();
	}

	/**
	 * Reads the configuration from the database
	 */
	private void initFromDatabase() {
		try {
			// These are reset before reading, so if a caught exception is thrown before the
			// assignments below, the limits stay 0 and the intervals stay empty strings instead of
			// null.
			_maxIMSessions = 0;
			_maxSubscriptions = 0;
			_interval = "";
			_sessionTimeOutInterval = "";

			DB2ConfigMngr db2ConfigMngr = DB2ConfigMngr.getInstance();
			if (s_logger.isLoggable(Level.INFO)) {
				s_logger.log(Level.INFO, "info.config.srtdb2");
			}
			db2ConfigMngr.read();
			if (s_logger.isLoggable(Level.INFO)) {
				s_logger.log(Level.INFO, "info.config.enddb2");
			}

			// The entries are appended to the empty lists from init. This runs once, from the
			// constructor, so nothing is duplicated here.
			_communities.addAll(db2ConfigMngr.getCommunities());
			_connectors.addAll(db2ConfigMngr.getConnectors());
			_plugins.addAll(db2ConfigMngr.getPlugins());

			int maxIMSessions = db2ConfigMngr.getMaxIMSessions();
			int maxSubs = db2ConfigMngr.getMaxSubscriptions();

			_maxIMSessions = maxIMSessions;
			_maxSubscriptions = maxSubs;

			_interval = db2ConfigMngr.getInterval();
			_sessionTimeOutInterval = db2ConfigMngr.getSessionTimeOutInterval();

			// Only null is replaced; an empty string from the database is kept as it is.
			if (_sessionTimeOutInterval == null) {
				_sessionTimeOutInterval = "1";// default to 1 minute
				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.log(Level.FINE, "using default session timeout inteval (in minutes): "
							+ _sessionTimeOutInterval);
				}
			}

			// for logging
			logData();
		} catch (SecurityException se) {
			if (s_logger.isLoggable(Level.SEVERE)) {
				s_logger.log(Level.SEVERE, "info.config.exception.security", se);
			}
		} catch (IllegalArgumentException iae) {
			if (s_logger.isLoggable(Level.SEVERE)) {
				s_logger.log(Level.SEVERE, "info.config.exception.ilglarg", iae);
			}
		}
	}

	/**
	 * Merges a fresh DB2 read into the current configuration. The new entries go after the
	 * existing ones, and no duplicates are removed. Lookups scan in list order, so earlier entries
	 * win. The domain cache table in the base class is not cleared, so domains already cached keep
	 * their cached community.
	 */
	public void readDB2() {
		try {
			DB2ConfigMngr db2ConfigMngr = DB2ConfigMngr.getInstance();
			if (s_logger.isLoggable(Level.INFO))
				s_logger.log(Level.INFO, "info.config.srtdb2");
			db2ConfigMngr.read();
			if (s_logger.isLoggable(Level.INFO))
				s_logger.log(Level.INFO, "info.config.enddb2");

			db2ConfigMngr.logData();

			_communities.addAll(db2ConfigMngr.getCommunities());
			_connectors.addAll(db2ConfigMngr.getConnectors());
			_plugins.addAll(db2ConfigMngr.getPlugins());

			int maxIMSessions = db2ConfigMngr.getMaxIMSessions();

			// The limits are only ever raised: with 100 already set, a DB2 value of 50 leaves 100,
			// while 200 replaces it. The intervals below are overwritten no matter what.
			if (maxIMSessions > _maxIMSessions) {
				_maxIMSessions = maxIMSessions;
			}

			int maxSubs = db2ConfigMngr.getMaxSubscriptions();

			if (maxSubs > _maxSubscriptions) {
				_maxSubscriptions = maxSubs;
			}

			_interval = db2ConfigMngr.getInterval();
			_sessionTimeOutInterval = db2ConfigMngr.getSessionTimeOutInterval();

			if (_sessionTimeOutInterval == null) {
				_sessionTimeOutInterval = "1";// default to 1 minute
			}
		} catch (SecurityException se) {
			if (s_logger.isLoggable(Level.SEVERE)) {
				s_logger.log(Level.SEVERE, "info.config.exception.security", se);
			}
		} catch (IllegalArgumentException iae) {
			if (s_logger.isLoggable(Level.SEVERE)) {
				s_logger.log(Level.SEVERE, "info.config.exception.ilglarg", iae);
			}
		}
	}

	/**
	 * Checks the WAS_HOME environment variable and the was.install.root system property.
	 */
	public static boolean isRunningInsideWAS() {
		// The environment variable is checked first; the system property is read only when
		// WAS_HOME is unset. Either non-null value gives true and logs the path.
		String wasHomeDir = System.getenv("WAS_HOME");
		if (wasHomeDir == null)
			wasHomeDir = System.getProperty("was.install.root");
		if (wasHomeDir != null) {
			if (s_logger.isLoggable(Level.INFO))
				s_logger.log(Level.INFO, "info.config.wasmessage", new Object[] { wasHomeDir });
			return true;
		} else
			return false;
	}

	public static ConfigurationManager getInstance() {
		return s_instance;
	}

	public String getFileName() {
		return _logFileName;
	}

	public Logger logger() {
		return s_logger;
	}

	public String name() {
		return "Combined Config";
	}

	private static String s_name = ConfigurationManager.class.getName();
	private static Logger s_logger = Logger.getLogger(s_name, LoggerMultiLangUtil
			.getRsrcBundleName(ConfigurationManager.class));

	/**
	 * This must stay below s_name and s_logger. Static initializers run in source order, and the
	 * constructor uses s_logger, which would still be null if this line came first.
	 */
	private static ConfigurationManager s_instance = new ConfigurationManager();

	/** Registers a config change listener for the given login id */
	public void addChangeListener(IConfigChangeListener listener, String loginId) {
		boolean isLoggingFiner = s_logger.isLoggable(Level.FINEST);

		if (isLoggingFiner) {
			s_logger.entering(s_name, "addChangeListener", new Object[] {listener, loginId});
		}

		// The work is handed to the NotifyConfigChange singleton; this class keeps no listener
		// state of its own.
		NotifyConfigChange.getInstance().addChangeListener(listener, loginId);

		if (isLoggingFiner) {
			s_logger.exiting(s_name, "addChangeListener");
		}
	}

	/**
	 * Returns the name of the first connector whose protocol type matches, or null if none does.
	 */
	public String getConnectorNameByType(int aConnectorType) {
		int count = _connectors.size();
		for (int i = 0; i < count; ++i) {
			ProtocolConnector connector = (ProtocolConnector) _connectors.get(i);
			if (connector.getProtocolType() == aConnectorType)
				return connector.getName();
		}
		return null;
	}

	public String getConnectorNameByImpl(Class cls) {
		int count = _connectors.size();
		for (int i = 0; i < count; ++i) {
			ProtocolConnector connector = (ProtocolConnector) _connectors.get(i);
			// Compares the fully qualified class name with the connector's configured class
			// string, so the match is exact and case-sensitive.
			if (connector.getConnectorClass().equals(cls.getName()))
				return connector.getName();
		}
		return null;
	}
}
