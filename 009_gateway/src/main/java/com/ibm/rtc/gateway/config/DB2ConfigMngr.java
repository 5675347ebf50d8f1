/*
 * Reads communities, connectors, message handlers and the two limits from the ConfigBo service
 * into the fields inherited from ConfigMngrBase. It is a singleton created when the class loads.
 * Until read is called, the lists are the empty Vectors from init. read never sets the interval or
 * the session timeout interval, so both stay null, and ConfigurationManager replaces a null
 * timeout with "1". Database, naming, mapping and DAO failures are logged at SEVERE and not
 * rethrown.
 */
package com.ibm.rtc.gateway.config;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.exception.DaoException;
import com.ibm.rtc.gateway.service.bo.ConfigBo;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Version of a <code>ConfigMngrBase</code> which reads data from the DB2 database
 * 
 */
public class DB2ConfigMngr extends ConfigMngrBase {

	static public DB2ConfigMngr getInstance() {
		return s_instance;
	}

	/**
	 * After this, getInstance returns null and nothing here creates a new instance.
	 */
	public void terminate() {
		s_instance = null;
		s_name = null;
	}

	private DB2ConfigMngr() {
		init();// for ConfigMngrBase
	}

	/**
	 * Reads from the DB2 database
	 */
	public void read() {

		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_name, "read");

		try {
			ConfigBo configBo = ConfigBo.getInstance();
			ConfigBo.initializeConfigService();
	        // The fields below are assigned only if this validation returns normally. An exception
	        // from any earlier step leaves every field as it was.
	        configBo.validateServersCustomPropertiesExists();
	        
			// These replace the lists rather than appending, so each read shows only the latest
			// database contents.
			_communities = configBo.getCommunities();
			_connectors = configBo.getConnectors();
			_plugins = configBo.getMessageHandlers();
			_maxIMSessions = configBo.getMaxIMSessions();
			_maxSubscriptions = configBo.getMaxSubscriptions();

		} catch (final SecurityException se) {
			s_logger.log(Level.SEVERE, se.getLocalizedMessage(), se);
		} catch (final SQLException se) {
			s_logger.log(Level.SEVERE, se.getLocalizedMessage(), se);
		} catch (final MappingException me) {
			s_logger.log(Level.SEVERE, me.getLocalizedMessage(), me);
		} catch (final NamingException ne) {
			s_logger.log(Level.SEVERE, ne.getLocalizedMessage(), ne);
		} catch (final DaoException de) {
			s_logger.log(Level.SEVERE, de.getLocalizedMessage(), de);
			
		}
	}

	public Logger logger() {
		return s_logger;
	}

	public String name() {
		return "DB config";
	}

	private static String s_name = DB2ConfigMngr.class.getName();
	static private Logger s_logger = Logger.getLogger(s_name, LoggerMultiLangUtil
			.getRsrcBundleName(DB2ConfigMngr.class));

	/**
	 * This is declared after s_name and s_logger so that both are set before the constructor runs.
	 */
	private static DB2ConfigMngr s_instance = new DB2ConfigMngr();
}
