/*
 * Declares the management operations on configuration: listing, counting and checking keys,
 * deleting a key, and setting or reading string, integer and boolean values by key. Each getter
 * takes a default value. Every method may throw Exception, so callers must handle failures.
 */
package com.ibm.rtc.config.mbean;

import java.util.Set;

/**
 *
 * The managed bean for configuration
 *
 */


public interface ConfigurationMBean  {

	
	public Set<Object> getKeys() throws Exception;
	public boolean containsKey(String key) throws Exception;
	public int size() throws Exception;
	public boolean isEmpty() throws Exception;
	public boolean validKey(String key) throws Exception;
	public void delete(String key) throws Exception;
	public void set(String key, String value) throws Exception;
	public void set(String key, int value) throws Exception;
	public void set(String key, boolean value) throws Exception;
	public String getString(String key, String defaultValue) throws Exception;
	public int getInteger(String key, int defaultValue) throws Exception;
	public boolean getBoolean(String key, boolean defaultValue) throws Exception;
	

}
