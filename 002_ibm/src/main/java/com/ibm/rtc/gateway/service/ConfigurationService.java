/*
 * Singleton facade over ConfigBo that returns a plug-in's custom properties and the protocol
 * connectors, with FINER entry and exit tracing. The instance is created eagerly, and its private
 * constructor stores the ConfigBo singleton in a static field that both lookup methods read.
 */
package com.ibm.rtc.gateway.service;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.exception.ConfigurationException;
import com.ibm.rtc.gateway.service.bo.ConfigBo;
import com.ibm.rtc.gateway.service.interfaces.IConfigurationService;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration Service
 * 
 */
public class ConfigurationService implements IConfigurationService {
	/**
	 * Static, yet assigned in the private constructor, which runs once when _instance is
	 * initialized.
	 */
	private static ConfigBo _config;

	/**
	 * constructor
	 */
	private ConfigurationService() {
		_config = ConfigBo.getInstance();
	}

	// get singleton instance
	private static ConfigurationService _instance = new ConfigurationService();

	/**
	 * get instance
	 * 
	 * @return - ConfigurationService instance.
	 * @throws ConfigurationException
	 */
	public static ConfigurationService getInstance() throws ConfigurationException {
		return _instance;
	}

	/**
	 * Static fields initialize in textual order, so _className and _logger are still null while
	 * the constructor above runs, and that constructor must not log.
	 */
	private static final String _className = ConfigurationService.class.getName();

	private static final Logger _logger = Logger.getLogger(ConfigurationService._className, LoggerMultiLangUtil
			.getRsrcBundleName(ConfigurationService.class));

	/**
	 * Utility method to get the plugin custom properties
	 * 
	 * @param pluginName
	 * 
	 * @return properties
	 */
	public Collection getPluginCustomProperties(String pluginName) {

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(ConfigurationService._className, "getPluginCustomProperties", pluginName);

		Collection ret = null;
		Vector vplugins = _config.getMessageHandlers();

		if (vplugins != null) {
			MessageHandler mh;
			for (Iterator iter = vplugins.iterator(); iter.hasNext();) {
				mh = (MessageHandler) iter.next();
				// There is no early exit: every handler is checked, so when several names match
				// ignoring case the last one wins. ret stays null when none match or the vector is
				// null.
				if (mh.getName().equalsIgnoreCase(pluginName)) {
					ret = mh.getCustomProperties();
				}
			}
		}
		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(ConfigurationService._className, "getPluginCustomProperties");
		return ret;
	}

	/**
	 * get Protocol Connectors.
	 * 
	 * @return - protocol connectors.
	 */
	public Collection getProtocolConnectors() {
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(ConfigurationService._className, "getProtocolConnectors");
		// ConfigBo returns a fixed-size list backed by the DAO's connector array, so callers
		// cannot add to it or remove from it.
		Collection connectors = _config.getProtocolConnectors();
		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(ConfigurationService._className, "getProtocolConnectors");
		return connectors;
	}
}
