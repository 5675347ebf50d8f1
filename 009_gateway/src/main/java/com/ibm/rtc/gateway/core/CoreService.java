package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.plugin.PluginsManager;
import com.ibm.rtc.gateway.service.Service;

import java.util.Map;

/**
 * Base class of the core services, holding the community to service map.
 *  
 */
public abstract class CoreService implements Service {

	protected ConfigurationManager _config;

	/**
	 * Keys are community names; values are cast to the service interface needed at each use.
	 */
	protected Map<String, Service> _communityToServiceMap;

	protected PluginsManager _pluginsManager;

	/**
	 * Construct Service with a community to service map.
	 */

	public CoreService(Map<String, Service> communityToServiceMap) {
		_communityToServiceMap = communityToServiceMap;
		// Plugin manager and configuration are process-wide singletons taken at construction.
		_pluginsManager = PluginsManager.getInstance();
		_config = ConfigurationManager.getInstance();
	}

	/**
	 * Set the community to service map to a new value. The old value is
	 * discarded, without cleaning up.
	 * 
	 * @param communityToServiceMap
	 *            new value for mapping
	 */
	public void setCommunityToServiceMap(
			Map<String, Service> communityToServiceMap) {
		// The reference is replaced, not copied, so later changes to the passed map are visible
		// here.
		_communityToServiceMap = communityToServiceMap;
	}
}
