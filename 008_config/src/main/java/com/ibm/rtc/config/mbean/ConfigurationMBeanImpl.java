/*
 * Exposes the shared Configuration object through the ConfigurationMBean operations. initialize
 * must run first: it fetches the Configuration instance, reads meeting-room and document-sharing
 * keys with defaults, and builds the exporter path from the server install root. Each other
 * operation makes one delegated call; on failure processException logs and rethrows, so callers
 * get an Exception instead of a result.
 */
package com.ibm.rtc.config.mbean;

import com.ibm.rtc.config.Configuration;
import com.ibm.rtc.config.messages.Messages;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Configuration managed bean.
 */
public class ConfigurationMBeanImpl implements ConfigurationMBean  {

	private final static String MBEAN_NAME = "ConfigurationMBean" ;
	/**
	 * Classpath resource path returned by getMBeanConfiguration; it is not loaded in this class.
	 */
	private final static String MBEAN_CONFIGURATION = "/com/ibm/rtc/config/mbean/ConfigurationMBean.xml";
	private final static String CLASS_NAME = ConfigurationMBeanImpl.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Null until initialize runs. Any operation called earlier hits a NullPointerException, which
	 * is caught and passed to processException.
	 */
	private Configuration configuration = null;

	
	public ConfigurationMBeanImpl() {

	}

	public String getMBeanName() {

		return MBEAN_NAME;
	}
	
	public String getMBeanConfiguration() {
		
		return MBEAN_CONFIGURATION;
	}
	
	public void initialize() throws Exception {
		
		configuration = Configuration.getConfiguration();

		// The returned values are discarded, so these calls matter only for what
		// Configuration.getString and getInteger do when given these defaults.
		configuration.getString("meetingroomcenter.allowGuestAccess", "1");
		configuration.getString("meetingroomcenter.stProxyAddress", "");
		configuration.getString("meetingroomcenter.stProxySSLAddress", "");
		configuration.getString("meetingroomcenter.passwords", "0");
		
		configuration.getInteger("meetingroom.allowGuestAccess", 1);
		
		configuration.getString("docshare.remote.url", "");
		configuration.getString("docshare.conversion.include", 
			"sam, bmp, gif, cgm, htm, html, jpg, jpeg, jpe, 123, wk3, wk4, 123, pdf, pre, prz, pic, lwp, xls, xlsx, ppt, pptx, doc, docx, sdd, sxi, sxw, sdc, sxc, pcx, pct, png, rft, rtf, odp, ods, odt, tiff, tif, eps, txt, bat, ini, vsd, wmf, wpd, wpg, wpg2, xml"); 
				
		// Read once and tested twice: a Windows name selects both the file I/O default and the
		// exporter name with its .exe suffix.
		String osName = System.getProperty("os.name");
		if (osName.contains("Windows"))
			configuration.getString("docshare.fileio.codebase", "C:\\temp\\docshare");
		else
			configuration.getString("docshare.fileio.codebase", "/opt/docshare");
		
		// Get the current install directory path and append the path for the exporter.exe based on operating system
		String exporterName = null;
		// The install root must be set, since its last path segment is trimmed. Example:
		// /opt/IBM/WebSphere/AppServer becomes /opt/IBM/WebSphere, giving
		// /opt/IBM/WebSphere/STMeetingsServer/stellent/exporter.
		String instPath = System.getProperty("was.install.root");
		// The installation path will have either a /  or \ separating the directories. Remove the last part of the path
		int dirIndex = instPath.lastIndexOf((int)File.separatorChar);
		// If forward slash is used then index will be -1. Get that index
		if ( dirIndex ==  -1 )
			dirIndex = instPath.lastIndexOf("/");
		// Get the install directory
		instPath = instPath.substring(0,dirIndex);
		// Append the path to exporter
		if (osName.contains("Windows"))
			exporterName = instPath + "\\STMeetingsServer\\stellent\\exporter.exe";
		else
			exporterName = instPath + "/STMeetingsServer/stellent/exporter";
		
		// Default for the native exporter path, built from the trimmed install root above.
		configuration.getString("docshare.native.codebase", exporterName);
	}
	
	/**
	 * The operations below share this pattern. The result starts at a default value, but any
	 * failure makes processException throw, so that default is never returned.
	 */
	public boolean containsKey(String key) throws Exception {

		boolean result = false;
		
		try {
			result = configuration.containsKey(key);
		} catch(Exception e) {
			processException("containsKeys(" + key + ")", e);
		}
		
		return result;
	}
	
    public void delete(String key) throws Exception
    {
		
		try {
			configuration.delete(key);
		} catch(Exception e) {
			processException("delete(" + key + ")", e);
		}
    }
	
	public boolean getBoolean(String key, boolean defaultValue) throws Exception {

		boolean result = false;
		
		try {
			result = configuration.getBoolean(key, defaultValue);
		} catch(Exception e) {
			processException("getBoolean(" + key + ", " + defaultValue + ")", e);
		}
		
		return result;
	}

	public int getInteger(String key, int defaultValue) throws Exception {

		int result = 0;
		
		try {
			result = configuration.getInteger(key, defaultValue);
		} catch(Exception e) {
			processException("getInteger(" + key + ", " + defaultValue + ")", e);
		}
		
		return result;
	}
	
	/**
	 * Copies the keys into a new TreeSet so they come back sorted. The keys must be mutually
	 * comparable; otherwise add throws and the call ends in processException.
	 */
	public Set<Object> getKeys() throws Exception {

		Set<Object> keys = new TreeSet<Object>();
		
		try {
			for (Object key : configuration.getKeys()) {
				keys.add(key);
			}
		} catch(Exception e) {
			processException("getKeys()", e);
		}
		
		return keys;
	}

	public String getString(String key, String defaultValue) throws Exception {

		String result = null;
		
		try {
			result = configuration.getString(key, defaultValue);
		} catch(Exception e) {
			processException("getString(" + key + ", " + defaultValue + ")", e);
		}
		
		return result;
	}

	public boolean isEmpty() throws Exception {

		boolean result = false;
		
		try {
			result = configuration.isEmpty();
		} catch(Exception e) {
			processException("isEmpty()", e);
		}
		
		return result;
	}

	public void set(String key, String value) throws Exception
    {
		
		try {
			configuration.set(key, value);
		} catch(Exception e) {
			processException("set(" + key + ", " + value + ")", e);
		}
    }

	public void set(String key, int value) throws Exception
    {
		
		try {
			configuration.set(key, value);
		} catch(Exception e) {
			processException("set(" + key + ", " + value + ")", e);
		}
    }

	public void set(String key, boolean value) throws Exception
    {
		
		try {
			configuration.set(key, value);
		} catch(Exception e) {
			processException("set(" + key + ", " + value + ")", e);
		}
    }

	public int size() throws Exception {

		int result = 0;
		
		try {
			result = configuration.size();
		} catch(Exception e) {
			processException("size()", e);
		}
		
		return result;
	}

	public boolean validKey(String key) throws Exception {

		boolean result = false;
		
		try {
			result = configuration.validKey(key);
		} catch(Exception e) {
			processException("validKey(" + key + ")", e);
		}
		
		return result;
	}

	
	/**
	 * Always throws. It appends the operation label to the STSS_CONFIGURATION_8 text and logs that
	 * message with the cause at SEVERE. It then throws a new Exception that carries only the
	 * message, so the cause's stack trace is found only in the log.
	 */
	private void processException(String operation, Exception e) throws Exception
    {

		String message = Messages.getMessage("STSS_CONFIGURATION_8") + operation;
		logger.log(Level.SEVERE, message, e);
		throw new Exception(message);
    }

}
