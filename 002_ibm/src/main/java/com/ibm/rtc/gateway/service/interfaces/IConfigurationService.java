package com.ibm.rtc.gateway.service.interfaces;

import java.util.Collection;

/**
 * Both methods return untyped collections, so callers must cast the elements.
 */
public interface IConfigurationService {


	/**
	 * Get protocol connectors 
	 */
	public abstract Collection getProtocolConnectors();

	/**
	 * Get config properties for a plugin
	 */
	public abstract Collection getPluginCustomProperties(String pluginId);

}
